/*
 * Shows a title and a long text, such as a policy, in a modal bottom sheet. Dragging or tapping
 * outside the sheet and pressing the close button all call onDismiss. The caller owns sheetState
 * and decides whether the sheet is composed at all, so this composable never hides itself.
 */
package com.lannovex.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lannovex.app.ui.theme.onSurfaceVariant
import com.lannovex.app.ui.theme.primary
import com.lannovex.app.ui.theme.surfaceContainerLowest

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LegalSheet(
    title: String,
    content: String,
    sheetState: SheetState,
    onDismiss: () -> Unit
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = surfaceContainerLowest,
        dragHandle = legalSheetHandle
    ) {
        // The bottom padding keeps the end of the text clear of the sheet's edge.
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = title,
                    color = primary,
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = onDismiss) { legalSheetCloseIcon() }
            }
            // Only the body scrolls, while the title row stays in place. verticalScroll lets long
            // content scroll instead of being cut at the sheet's height.
            Text(
                text = content,
                color = onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.verticalScroll(rememberScrollState())
            )
        }
    }
}
