/*
 * Draws the About tab as one scrolling column with four parts: a profile or guest card, three
 * fixed info cards, a version card with an update check, and underlined links that open legal text
 * in a bottom sheet. The profile card reads the session collected from AuthRepository.sessionFlow,
 * so any change to the session recomposes it. Sign-in opens the system account chooser first, and
 * its result goes to signInAsPickedAccount. The Google Sign-In client is tried only when that
 * chooser cannot be launched, and its failures lead back to the chooser. The update dialog, the
 * delete-confirmation dialog and the legal sheet are each driven by remembered local state: click
 * handlers set it and dismiss callbacks clear it.
 */
package com.lannovex.app.ui.about

import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lannovex.app.data.AuthRepository
import com.lannovex.app.ui.components.LegalSheet
import com.lannovex.app.ui.theme.background
import com.lannovex.app.ui.theme.goldAccent
import com.lannovex.app.ui.theme.onSurfaceVariant
import com.lannovex.app.ui.theme.primary
import com.lannovex.app.ui.theme.primaryFixed
import com.lannovex.app.ui.theme.surfaceContainer
import com.lannovex.app.ui.theme.surfaceContainerLowest
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import kotlinx.coroutines.launch

// The setting lannovex.update.apk.url points the fallback APK address elsewhere.
private val fallbackApkUrl: String get() = System.getProperty("lannovex.update.apk.url") ?: "https://updates.example/downloads/app-latest.apk"

/**
 * All of the screen's state lives in remember slots. It survives recomposition but starts fresh
 * each time the screen re-enters composition. The caller's modifier is applied only to the outer
 * Box.
 */
@Composable
fun AboutScreen(modifier: Modifier = Modifier) {
    // One Context serves toasts, the Google Sign-In client, the download service and the activity
    // starts in the update dialog.
    val context = LocalContext.current
    // Coroutines started here are tied to this composition, so sign-in, update-check, delete and
    // sheet-hide jobs are cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The card below reads isLoggedIn, displayName, email and guestId from this value, and every
    // new emission from the flow recomposes it.
    val session by AuthRepository.sessionFlow.collectAsState()

    // The legal sheet is shown only while both this title and the content below are non-null. The
    // link handlers set both together and the sheet's dismiss clears both together.
    var legalSheetTitle by remember { mutableStateOf<String?>(null) }
    var legalSheetContent by remember { mutableStateOf<String?>(null) }

    // When true, the delete-confirmation dialog is shown. Only the "Delete Account Permanently"
    // button sets it.
    var showDeleteConfirmDialog by remember { mutableStateOf(false) }
    // While true, the delete request is in flight. Dismissing, cancelling and a second confirm are
    // all blocked until the finally block resets it.
    var isDeletingAccount by remember { mutableStateOf(false) }

    // With skipPartiallyExpanded set, the legal sheet opens straight to full height and never
    // rests half-open.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // 🔐 Custom Account Picker Launcher
    val accountPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val authAccount = result.data?.getStringExtra("authAccount")
        // The chooser returns the picked account name in the "authAccount" extra. A cancelled
        // chooser gives no data, so the null or blank check ends the handler with no sign-in.
        if (!authAccount.isNullOrBlank()) {
            val email = authAccount.trim().lowercase()
            // Derive a clean name from email (e.g. "first.last@example.com" -> "First Last")
            val prefix = email.substringBefore("@")
            // Only dots are treated as word breaks. For example, prefix "ann.lee_x" becomes "ann
            // lee_x" and splits into ["ann", "lee_x"]. Blank pieces from doubled dots, such as
            // "a..b", are dropped.
            val parts = prefix.replace(".", " ").split(" ").filter { it.isNotBlank() }
            // Each piece gets a title-cased first letter, so ["ann", "lee_x"] gives "Ann Lee_x".
            // The ifBlank branch runs only when no pieces are left, for example a prefix of "...".
            // In that case the raw prefix is used with its first character upper-cased.
            val name = parts.joinToString(" ") { it.replaceFirstChar { char -> if (char.isLowerCase()) char.titlecase() else char.toString() } }.ifBlank { prefix.replaceFirstChar { it.uppercase() } }
            
            // The call runs in the composition scope, so the activity-result callback returns at
            // once while sign-in proceeds.
            scope.launch {
                signInAsPickedAccount(context, email, name)
            }
        }
    }

    // Standard GoogleSignInClient used as secondary fallback
    val signInOptions = remember {
        // Requesting email and profile is what makes account.email and account.displayName
        // available in the result handler below.
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestProfile()
            .build()
    }
    // Keyed on context, so a new client is built only if the Context instance changes. The options
    // object itself is remembered once.
    val googleSignInClient = remember(context) {
        GoogleSignIn.getClient(context, signInOptions)
    }

    // This launcher is reached only from the sign-in button's catch path, that is, when the
    // account chooser intent could not be launched.
    val googleSignInLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        // getResult throws ApiException when sign-in fails or is cancelled. The outer catch turns
        // that into a chooser launch.
        try {
            val account = task.getResult(ApiException::class.java)
            val email = account.email
            // An account with no email cannot be normalized. Instead of signing in, this branch
            // opens the account chooser.
            if (!email.isNullOrBlank()) {
                val safeEmail = email.trim().lowercase()
                val name = account.displayName?.takeIf { it.isNotBlank() } ?: safeEmail.substringBefore("@").replaceFirstChar { it.uppercase() }
                scope.launch {
                    signInWithGoogle(context, safeEmail, name)
                }
            } else {
                // fallback to custom picker
                try {
                    // The account-type array limits the list to Google accounts. The other nulls
                    // mean no preselected account, no allow-list and no extra add-account options.
                    val intent = android.accounts.AccountManager.newChooseAccountIntent(
                        null, null, arrayOf("com.google"), null, null, null, null
                    )
                    // The result is handled by accountPickerLauncher above, so this path also ends
                    // in signInAsPickedAccount.
                    accountPickerLauncher.launch(intent)
                } catch (ex: Exception) {
                    // A failure here is only logged, so the user gets no toast on this path.
                    Log.e("GoogleSignIn", "Account picker error: ${ex.message}")
                }
            }
        } catch (e: ApiException) {
            // The status code is logged and then the same chooser is opened. Any Google Sign-In
            // error, including a cancel, therefore leads to the account chooser.
            Log.w("GoogleSignIn", "Google sign in ApiException code: ${e.statusCode}")
            // launch custom picker as fallback
            try {
                // This builds the same chooser intent as the blank-email branch and uses the same
                // launcher.
                val intent = android.accounts.AccountManager.newChooseAccountIntent(
                    null, null, arrayOf("com.google"), null, null, null, null
                )
                accountPickerLauncher.launch(intent)
            } catch (ex: Exception) {
                Log.e("GoogleSignIn", "Account picker error: ${ex.message}")
            }
        }
    }

    // The outer Box layers the legal sheet and the delete dialog, which are declared after the
    // Column, over the scrolling content.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(background),
        contentAlignment = Alignment.TopStart
    ) {
        // statusBarsPadding comes before verticalScroll, so the status-bar inset stays fixed while
        // content scrolls. The paddings after it are inside the scroll, so the 24dp bottom gap
        // appears only at the end of the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // Precise custom header
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                // The title is a fixed string, drawn at 22sp regardless of the headlineMedium
                // size.
                Text(
                    text = "Lannovex",
                    color = primary,
                    style = MaterialTheme.typography.headlineMedium.copy(
                        fontWeight = FontWeight.Bold,
                        fontSize = 22.sp
                    )
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // 👤 PROFILE OR GUEST BENTO CARD
            val cardShape = RoundedCornerShape(20.dp)
            // With clip = false the shadow is drawn outside the card's bounds. The ambient and
            // spot colors are faint tints of primary rather than the default black.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(
                        elevation = 8.dp,
                        shape = cardShape,
                        clip = false,
                        ambientColor = primary.copy(alpha = 0.04f),
                        spotColor = primary.copy(alpha = 0.08f)
                    ),
                shape = cardShape,
                colors = CardDefaults.cardColors(
                    containerColor = surfaceContainerLowest
                )
            ) {
                // The card's content is centered: avatar, name, optional email, status line, then
                // the action buttons for the current session.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Profile Initial or Generic User Icon
                    Box(
                        modifier = Modifier
                            .size(58.dp)
                            .clip(CircleShape)
                            .background(if (session.isLoggedIn) primaryFixed else primary.copy(alpha = 0.12f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The initial is shown only when signed in with a non-blank name, which
                        // guarantees first() has a character. For example, "amina" shows "A". In
                        // every other case, including signed in without a name, the Person icon is
                        // shown.
                        if (session.isLoggedIn && !session.displayName.isNullOrBlank()) {
                            Text(
                                text = session.displayName!!.first().uppercase(),
                                color = primary,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Default.Person,
                                contentDescription = "Guest",
                                modifier = Modifier.size(30.dp),
                                tint = primary
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    // This shows any displayName the session carries, even for a guest. Only a
                    // null name falls back to "Guest User".
                    Text(
                        text = session.displayName ?: "Guest User",
                        color = primary,
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontWeight = FontWeight.Bold,
                            fontSize = 18.sp
                        )
                    )

                    // The email line appears only when signed in with a non-blank email. The
                    // non-null assertion relies on that check.
                    if (session.isLoggedIn && !session.email.isNullOrBlank()) {
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = session.email!!,
                            color = onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp)
                        )
                    }

                    Spacer(modifier = Modifier.height(4.dp))

                    // Signed-in users see a fixed status text. Guests see their guestId
                    // interpolated into the label.
                    Text(
                        text = if (session.isLoggedIn) "Signed In with Google • Bookmarks Synced ✨" else "Unique Guest ID: ${session.guestId}",
                        color = onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp),
                        textAlign = TextAlign.Center
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    // Signed-in users get two buttons: sign-out, which calls
                    // AuthRepository.signOut then shows a toast, and account deletion. The card
                    // switches back to the guest layout only when sessionFlow emits the new
                    // session.
                    if (session.isLoggedIn) {
                        // Switch to Guest Mode Button
                        OutlinedButton(
                            onClick = {
                                AuthRepository.signOut()
                                Toast.makeText(context, "Switched to Guest mode", Toast.LENGTH_SHORT).show()
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = primary
                            ),
                            border = androidx.compose.foundation.BorderStroke(1.dp, primary.copy(alpha = 0.35f))
                        ) {
                            Text(
                                text = "Switch to Guest / Sign Out",
                                fontWeight = FontWeight.Bold,
                                fontSize = 14.sp
                            )
                        }

                        Spacer(modifier = Modifier.height(8.dp))

                        // Delete Account Button
                        TextButton(
                            onClick = { showDeleteConfirmDialog = true },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // Tapping this only opens the confirmation dialog. The delete request
                            // is sent from the dialog's confirm button.
                            Text(
                                text = "Delete Account Permanently",
                                color = Color(0xFFE53935),
                                fontWeight = FontWeight.Bold,
                                fontSize = 13.sp
                            )
                        }
                    } else {
                        // 🔥 FULLY CUSTOM "Sign in with Google" Button (Launches Google Account picker directly)
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .background(primary)
                                .clickable {
                                    // The attempts run in order: the account chooser first; if
                                    // launching it throws, the Google Sign-In intent; if that also
                                    // throws, a toast. Each step runs only when the previous
                                    // launch fails to start, not when the user cancels.
                                    try {
                                        // Launch the classic Google details picker directly
                                        val intent = android.accounts.AccountManager.newChooseAccountIntent(
                                            null, null, arrayOf("com.google"), null, null, null, null
                                        )
                                        // A successful launch delivers its result to
                                        // accountPickerLauncher, whose handler derives the name
                                        // from the email.
                                        accountPickerLauncher.launch(intent)
                                    } catch (e: Exception) {
                                        // Fallback to standard Google Sign In Intent if intent launch fails
                                        try {
                                            // The fallback uses the remembered client, so the
                                            // options requesting email and profile apply here too.
                                            val signInIntent = googleSignInClient.signInIntent
                                            googleSignInLauncher.launch(signInIntent)
                                        } catch (ex: Exception) {
                                            // This is reached only when both the chooser and the
                                            // Google Sign-In intent fail to launch.
                                            Toast.makeText(context, "Could not open Google Accounts", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }
                                .padding(horizontal = 16.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The Row centers the mark and label inside the full-width 50dp box.
                            Row(
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // "G" logo styling block
                                Box(
                                    modifier = Modifier
                                        .size(24.dp)
                                        .clip(CircleShape)
                                        .background(Color.White),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The "G" mark is plain text on a white circle, not an image
                                    // resource.
                                    Text(
                                        text = "G",
                                        color = Color(0xFF4285F4),
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Black
                                    )
                                }
                                Spacer(modifier = Modifier.width(10.dp))
                                Text(
                                    text = "Sign in with Google",
                                    color = Color.White,
                                    style = MaterialTheme.typography.labelLarge.copy(
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 14.sp
                                    )
                                )
                            }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(20.dp))

            // 🎯 1. Our Mission Bento Card
            BentoInfoCard(
                icon = Icons.Default.Flag,
                title = "Our Mission",
                description = "To reach as many people as possible with beneficial Islamic reminders and make meaningful Deen content easily accessible."
            )

            Spacer(modifier = Modifier.height(14.dp))

            // 💖 2. Our Purpose Bento Card
            BentoInfoCard(
                icon = Icons.Default.Favorite,
                title = "Our Purpose",
                description = "Lannovex was created to help people step away from digital distractions and discover a place focused on pure, beneficial Islamic messages and reminders."
            )

            Spacer(modifier = Modifier.height(14.dp))

            // 📈 3. A Halal Way Forward Bento Card
            BentoInfoCard(
                icon = Icons.AutoMirrored.Filled.TrendingUp,
                title = "A Halal Way Forward",
                description = "We aim to sustain and grow Lannovex through halal sources of income, allowing us to continue sharing beneficial Islamic content and reach more people."
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Update Checking State
            val isCheckingUpdateState = remember { mutableStateOf(false) }
            // The delegate reads and writes the same MutableState object that is created above.
            // That object is passed whole to checkForUpdate, so writes made there show up in this
            // composable.
            var isCheckingForUpdate by isCheckingUpdateState
            // A non-null value here opens the update dialog further down. Every button in that
            // dialog sets it back to null.
            val availableUpdateState = remember { mutableStateOf<AvailableUpdate?>(null) }
            var availableUpdate by availableUpdateState

            // Version details + Check for Update bentotile
            val versionCardShape = RoundedCornerShape(18.dp)
            // The shape, shadow and color match BentoInfoCard, except that the spot alpha is
            // slightly higher.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(
                        elevation = 4.dp,
                        shape = versionCardShape,
                        clip = false,
                        ambientColor = primary.copy(alpha = 0.03f),
                        spotColor = primary.copy(alpha = 0.06f)
                    ),
                shape = versionCardShape,
                colors = CardDefaults.cardColors(
                    containerColor = surfaceContainerLowest
                )
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) lets the text column take the leftover width, so the update
                    // button keeps its natural size at the right.
                    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                        Text(
                            text = "Lannovex Version",
                            color = primary,
                            style = MaterialTheme.typography.titleSmall.copy(
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 15.sp
                            )
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = "v1.3.1",
                            color = onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp)
                        )
                    }

                    // Check for Update Button
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (isCheckingForUpdate) primaryFixed.copy(alpha = 0.4f) else primary)
                            .clickable(enabled = !isCheckingForUpdate) {
                                // The flag is set before launching, so the clickable is disabled
                                // on the next frame and a second tap cannot start another check.
                                // Nothing in this file sets it back to false; the state holder is
                                // handed to checkForUpdate.
                                isCheckingForUpdate = true
                                scope.launch {
                                    checkForUpdate(context, isCheckingUpdateState, availableUpdateState)
                                }
                            }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // While checking, a 13dp spinner and "Checking..." replace the label, and
                        // the background dims to translucent primaryFixed.
                        if (isCheckingForUpdate) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(13.dp),
                                    color = Color.White,
                                    strokeWidth = 2.dp
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                Text(
                                    text = "Checking...",
                                    color = Color.White,
                                    style = MaterialTheme.typography.labelSmall.copy(
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 11.sp
                                    )
                                )
                            }
                        } else {
                            Text(
                                text = "Check for Update",
                                color = Color.White,
                                style = MaterialTheme.typography.labelSmall.copy(
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 12.sp
                                )
                            )
                        }
                    }
                }
            }

            // Update Dialog
            if (availableUpdate != null) {
                // A delegated property cannot be smart-cast, so the value is captured once. The
                // lambdas below keep using this captured update after availableUpdate is set to
                // null on click.
                val update = availableUpdate!!
                // Dismissing the dialog or pressing "Later" only clears availableUpdate. Pressing
                // the download button clears it too, and then starts the download.
                AlertDialog(
                    onDismissRequest = { availableUpdate = null },
                    confirmButton = {
                        Button(
                            onClick = {
                                availableUpdate = null
                                try {
                                    // Path 1: DownloadManager integration
                                    val targetUrl = if (update.downloadUrl.isNotBlank()) update.downloadUrl else fallbackApkUrl
                                    // The safe cast yields null if the service is missing. In that
                                    // case the else branch hands the URL to a viewer intent
                                    // instead.
                                    val downloadManager = context.getSystemService(android.content.Context.DOWNLOAD_SERVICE) as? android.app.DownloadManager
                                    if (downloadManager != null) {
                                        // The URL is the update's downloadUrl, or fallbackApkUrl
                                        // when that field is blank.
                                        val request = android.app.DownloadManager.Request(android.net.Uri.parse(targetUrl))
                                        request.setTitle("Lannovex v${update.versionName} Update")
                                        request.setDescription("Downloading Lannovex latest update...")
                                        // The notification stays visible while downloading and
                                        // after completion.
                                        request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                        // The file lands in the public Downloads folder, named
                                        // from versionName. For example, versionName "2.0" gives
                                        // "Lannovex_v2.0.apk".
                                        request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, "Lannovex_v${update.versionName}.apk")
                                        // The APK MIME type tells DownloadManager what kind of
                                        // file this is, so it can be opened from the completion
                                        // notification.
                                        request.setMimeType("application/vnd.android.package-archive")
                                        
                                        // The returned download id is not kept. The download
                                        // continues without this screen, and the toast points the
                                        // user to the notification.
                                        downloadManager.enqueue(request)
                                        Toast.makeText(context, "Downloading update... Check notification bar 📥", Toast.LENGTH_LONG).show()
                                    } else {
                                        // Path 2: Direct standard Intent Trigger
                                        val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(targetUrl))
                                        // NEW_TASK lets startActivity work even when the Context
                                        // is not an Activity.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        context.startActivity(intent)
                                    }
                                } catch (e: Exception) {
                                    // Path 3: Ultimate manual fallback
                                    val fallbackIntent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(fallbackApkUrl))
                                    fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    // Any exception in the two paths above ends here. This path
                                    // always opens fallbackApkUrl and ignores update.downloadUrl.
                                    context.startActivity(fallbackIntent)
                                }
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = primary),
                            shape = RoundedCornerShape(10.dp)
                        ) {
                            Text("Download & Install")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { availableUpdate = null }) {
                            Text("Later")
                        }
                    },
                    title = {
                        Text("🚀 Update Available!", fontWeight = FontWeight.Bold, color = Color.White)
                    },
                    text = {
                        Column(horizontalAlignment = Alignment.Start) {
                            // The version line is shown in goldAccent; the title and notes use
                            // white on the dark container color.
                            Text(
                                text = "Version v${update.versionName} is ready to download!",
                                color = goldAccent,
                                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                            )
                            Spacer(modifier = Modifier.height(10.dp))
                            // The release notes are shown exactly as they are stored in the
                            // update, with no trimming or formatting.
                            Text(
                                text = update.releaseNotes,
                                color = Color.White.copy(alpha = 0.85f),
                                style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp, lineHeight = 18.sp)
                            )
                        }
                    },
                    containerColor = Color(0xFF141716)
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // 🔗 Legal Links Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tapping sets the title and content together, and that state change makes the
                // sheet appear below.
                Text(
                    text = "Privacy Policy",
                    modifier = Modifier.clickable {
                        legalSheetTitle = "Privacy Policy"
                        // The policy text is a literal string built into the screen, not loaded
                        // from a file or the network.
                        legalSheetContent = "Privacy Policy for Lannovex\n\n1. Guest-First Approach:\nLannovex is designed with a guest-first experience. You can browse, watch, and enjoy Islamic reels and content without creating an account or signing in.\n\n2. Information We Collect:\nTo provide and maintain app functionality, Lannovex may collect and use certain information related to your app usage, including:\n• Unique Guest ID: Generated on your device to maintain your local preferences, likes, and bookmarked activity.\n• App Activity & Usage: First-open/installation details, app sessions, reel views, likes, comments, shares, downloads, and saved activity.\n• Analytics & Performance: Basic diagnostic and performance data to ensure fast, high-quality video streaming.\n• Optional Google Sign-In: When you voluntarily sign in with Google, we receive basic profile details provided by Google (such as your account name and email address) to sync your bookmarks across devices.\n\n3. How We Use Information:\nWe use collected information for:\n• Providing, operating, and improving Lannovex features.\n• Understanding content engagement and personalizing recommendations.\n• Measuring app performance and technical reliability.\n• Maintaining platform security and preventing spam or abuse.\n• Supporting account features and bookmark sync for signed-in users.\n\n4. Optional Account Sign-In:\nAccount sign-in is completely optional. You can continue using the main Reel experience as a guest at all times.\n\n5. Data Protection & Sharing:\n• We do not sell your personal information to third parties.\n• We take reasonable and appropriate technical measures to protect your data against unauthorized access, loss, or misuse.\n\n6. Updates to This Policy:\nWe may update this Privacy Policy from time to time to reflect improvements or changes in our app services."
                    },
                    color = primary,
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Medium, textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline)
                )

                Spacer(modifier = Modifier.width(24.dp))

                Text(
                    text = "Terms of Service",
                    modifier = Modifier.clickable {
                        // The Terms link works the same way as the Privacy link, writing the same
                        // two state fields.
                        legalSheetTitle = "Terms of Service"
                        legalSheetContent = "Terms of Service for Lannovex\n\n1. Purpose of Lannovex:\nLannovex provides Islamic reminders, beneficial Islamic content, Quranic reflections, and educational short videos in a clean and distraction-free environment.\n\n2. User Access:\nYou may browse and watch content freely as a guest. Account creation and signing in are optional.\n\n3. Content:\nAll reels and Islamic content on Lannovex are officially curated, managed, and published by Lannovex. Regular users cannot upload or publish Reels.\n\n4. User Conduct:\nUsers must use the app respectfully and uphold beneficial Islamic etiquette (Akhlaq). You must not post harmful, abusive, illegal, or disrespectful comments or content.\n\n5. Intellectual Property:\nLannovex content, branding, design, and other protected materials belong to Lannovex or their respective rights holders unless otherwise stated.\n\n6. Service Availability:\nLannovex may modify, improve, suspend, or discontinue features when necessary.\n\n7. Privacy:\nYour use of Lannovex is also governed by the Lannovex Privacy Policy."
                    },
                    color = primary,
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Medium, textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline)
                )
            }

            Spacer(modifier = Modifier.height(16.dp))
        }

        // 📄 Legal Documentation Sheet
        if (legalSheetTitle != null && legalSheetContent != null) {
            // The elvis defaults are needed only because delegated state cannot be smart-cast. The
            // enclosing check means both values are non-null here.
            LegalSheet(
                title = legalSheetTitle ?: "",
                content = legalSheetContent ?: "",
                sheetState = sheetState,
                onDismiss = {
                    scope.launch {
                        // hide() suspends until the sheet has animated away. Clearing the state
                        // afterwards removes the sheet from composition; clearing it first would
                        // drop the sheet without its closing animation.
                        sheetState.hide()
                        legalSheetTitle = null
                        legalSheetContent = null
                    }
                }
            )
        }

        // 🗑️ Delete Account Confirmation Dialog
        if (showDeleteConfirmDialog) {
            // While a delete is running, tapping outside does nothing and the Cancel button is
            // hidden, so the dialog stays up until the request finishes.
            AlertDialog(
                onDismissRequest = { if (!isDeletingAccount) showDeleteConfirmDialog = false },
                confirmButton = {
                    Button(
                        onClick = {
                            if (!isDeletingAccount) {
                                // The flag is set before launching. Together with the guard above
                                // and enabled = false, this keeps repeated taps from sending a
                                // second delete request.
                                isDeletingAccount = true
                                scope.launch {
                                    try {
                                        // The request sends AuthRepository.guestId as userId and a
                                        // null idToken. It throws if the call fails, which skips
                                        // the sign-out below.
                                        com.lannovex.app.api.ClipApiClient.getClipApi().deleteUserAccount(com.lannovex.app.api.DeleteAccountRequest(
                                            userId = AuthRepository.guestId,
                                            idToken = null
                                        ))
                                        // Sign-out and closing the dialog happen only after the
                                        // delete call returns without throwing. On failure the
                                        // user stays signed in and the dialog stays open with a
                                        // toast.
                                        AuthRepository.signOut()
                                        showDeleteConfirmDialog = false
                                        Toast.makeText(context, "Account deleted successfully", Toast.LENGTH_LONG).show()
                                    } catch (e: Exception) {
                                        Toast.makeText(context, "Failed to delete account", Toast.LENGTH_SHORT).show()
                                    } finally {
                                        // The flag is reset on both outcomes, which re-enables
                                        // confirm, Cancel and outside-tap dismissal.
                                        isDeletingAccount = false
                                    }
                                }
                            }
                        },
                        enabled = !isDeletingAccount,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935)),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        // The button label switches to "Deleting..." while the request runs.
                        Text(if (isDeletingAccount) "Deleting..." else "Delete Account", color = Color.White, fontWeight = FontWeight.Bold)
                    }
                },
                dismissButton = {
                    if (!isDeletingAccount) {
                        // Cancel is omitted from composition during deletion, so it cannot close
                        // the dialog mid-request.
                        TextButton(onClick = { showDeleteConfirmDialog = false }) { Text("Cancel") }
                    }
                },
                title = { Text("Delete Account Permanently?", fontWeight = FontWeight.Bold, color = Color.White) },
                text = { Text("This action cannot be undone. Your synced bookmarks and history will be completely erased from our servers.", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp, lineHeight = 18.sp) },
                containerColor = Color(0xFF181B1A)
            )
        }
    }
}

/**
 * Draws a static card with an icon in a tinted circle, a title and a wrapped description.
 * AboutScreen calls it three times with different text, and it holds no state or click handling.
 */
@Composable
private fun BentoInfoCard(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    description: String
) {
    val cardShape = RoundedCornerShape(18.dp)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 4.dp,
                shape = cardShape,
                clip = false,
                ambientColor = primary.copy(alpha = 0.03f),
                spotColor = primary.copy(alpha = 0.05f)
            ),
        shape = cardShape,
        colors = CardDefaults.cardColors(
            containerColor = surfaceContainerLowest
        )
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // A 44dp circle in surfaceContainer frames the 22dp icon.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(surfaceContainer),
                contentAlignment = Alignment.Center
            ) {
                // A null contentDescription marks the icon as decorative, so accessibility
                // services read only the title and description.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = primary
                )
            }

            Spacer(modifier = Modifier.height(14.dp))

            Text(
                text = title,
                color = primary,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 18.sp
                )
            )

            Spacer(modifier = Modifier.height(6.dp))

            // The description wraps with a 22sp line height, so long texts grow the card
            // vertically.
            Text(
                text = description,
                color = onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontSize = 14.sp,
                    lineHeight = 22.sp
                )
            )
        }
    }
}
