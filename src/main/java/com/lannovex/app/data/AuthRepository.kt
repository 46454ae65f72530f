package com.lannovex.app.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The user's session, guest id, liked reels and cached feed, kept in SharedPreferences. Until init
 * runs nothing is stored and the session is a signed-out guest with an empty id.
 */
object AuthRepository {
    private const val PREFS_NAME = "lannovex_auth_prefs"
    private const val KEY_GUEST_ID = "guest_id"
    private const val KEY_EMAIL = "email"
    private const val KEY_DISPLAY_NAME = "display_name"
    private const val KEY_LIKED_REELS = "liked_reel_ids"
    private const val KEY_CACHED_REELS = "cached_reels_json"

    private var prefs: SharedPreferences? = null

    private val _sessionFlow = MutableStateFlow(UserSession())
    val sessionFlow: StateFlow<UserSession> = _sessionFlow.asStateFlow()

    val guestId: String get() = _sessionFlow.value.guestId

    fun init(context: Context) {
        if (prefs != null) return
        val sp = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = sp
        // Made once per install and kept across restarts and sign-outs.
        val id = sp.getString(KEY_GUEST_ID, null) ?: "guest_${UUID.randomUUID().toString().take(8)}".also {
            sp.edit().putString(KEY_GUEST_ID, it).apply()
        }
        val email = sp.getString(KEY_EMAIL, null)
        _sessionFlow.value = UserSession(
            isLoggedIn = email != null,
            email = email,
            displayName = sp.getString(KEY_DISPLAY_NAME, null),
            guestId = id
        )
    }

    /** The signed-in user's name, or null for a guest. */
    fun getDisplayName(): String? = _sessionFlow.value.displayName

    fun saveSession(email: String, name: String) {
        prefs?.edit()?.putString(KEY_EMAIL, email)?.putString(KEY_DISPLAY_NAME, name)?.apply()
        _sessionFlow.value = UserSession(isLoggedIn = true, email = email, displayName = name, guestId = guestId)
    }

    /** Accounts are kept on this device only, so signing up is saving the session. */
    fun signUp(name: String, email: String, password: String) {
        saveSession(email, name)
    }

    fun signOut() {
        prefs?.edit()?.remove(KEY_EMAIL)?.remove(KEY_DISPLAY_NAME)?.apply()
        _sessionFlow.value = UserSession(guestId = guestId)
    }

    /** Signs out and forgets what this device kept for the account. */
    fun deleteAccount() {
        prefs?.edit()?.remove(KEY_LIKED_REELS)?.apply()
        signOut()
    }

    fun isReelLiked(id: String): Boolean = prefs?.getStringSet(KEY_LIKED_REELS, null)?.contains(id) == true

    fun setReelLiked(id: String, liked: Boolean) {
        val sp = prefs ?: return
        val likedIds = HashSet(sp.getStringSet(KEY_LIKED_REELS, null) ?: emptySet())
        if (liked) likedIds.add(id) else likedIds.remove(id)
        sp.edit().putStringSet(KEY_LIKED_REELS, likedIds).apply()
    }

    fun getCachedReelsJson(): String? = prefs?.getString(KEY_CACHED_REELS, null)

    fun setCachedReelsJson(json: String) {
        prefs?.edit()?.putString(KEY_CACHED_REELS, json)?.apply()
    }
}
