package expo.modules.petoverlay

import android.content.Context
import android.content.SharedPreferences

/**
 * Credenciales/config para que el servicio obtenga el estado de la mascota
 * en background contra el backend. Se persiste en SharedPreferences propias.
 *
 * `intervalMinutes` se lee con un piso de `MIN_INTERVAL_MINUTES`.
 */
data class PetSyncConfig(
  val baseUrl: String,
  val token: String,
  /** Refresh token. Permite renovar un access vencido sin abrir la app. */
  val refreshToken: String,
  val petId: String,
  val intervalMinutes: Int,
) {
  val isUsable: Boolean get() = baseUrl.isNotBlank() && token.isNotBlank() && petId.isNotBlank()

  /** ¿Hay refresh para renovar el access vencido? */
  val canRenew: Boolean get() = refreshToken.isNotBlank()

  fun stateUrl(): String = "${baseUrl.trimEnd('/')}/pets/${petId}/state"

  fun refreshUrl(): String = "${baseUrl.trimEnd('/')}/auth/refresh"

  companion object {
    private const val PREFS = "pet_overlay_sync"
    private const val KEY_BASE_URL = "baseUrl"
    private const val KEY_TOKEN = "token"
    private const val KEY_REFRESH = "refreshToken"
    private const val KEY_PET_ID = ""
    private const val KEY_INTERVAL = "intervalMinutes"

    /** Piso del intervalo (minutos). */
    const val MIN_INTERVAL_MINUTES = 5

    /** Intervalo por defecto (minutos). */
    const val DEFAULT_INTERVAL_MINUTES = 5

    fun save(context: Context, config: PetSyncConfig) {
      prefs(context).edit()
        .putString(KEY_BASE_URL, config.baseUrl)
        .putString(KEY_TOKEN, config.token)
        .putString(KEY_PET_ID, config.petId)
        .putInt(KEY_INTERVAL, config.intervalMinutes)
        .apply { if (config.refreshToken.isNotBlank()) putString(KEY_REFRESH, config.refreshToken) }
        .apply()
    }

    /** Refresh token guardado. Null si falta o está en blanco. */
    fun currentRefreshToken(context: Context): String? =
      prefs(context)
        .getString(KEY_REFRESH, null)?.takeIf { it.isNotBlank() }

    /** Borra toda la config guardada. */
    fun clear(context: Context) {
      prefs(context).edit().clear().apply()
    }

    /** Lee la config. Devuelve null si nunca se guardó o está incompleta. */
    fun load(context: Context): PetSyncConfig? {
      val prefs = prefs(context)
      val config = PetSyncConfig(
        baseUrl = prefs.getString(KEY_BASE_URL, "") ?: "",
        token = prefs.getString(KEY_TOKEN, "") ?: "",
        refreshToken = prefs.getString(KEY_REFRESH, "") ?: "",
        petId = prefs.getString(KEY_PET_ID, "") ?: "",
        intervalMinutes = prefs.getInt(KEY_INTERVAL, DEFAULT_INTERVAL_MINUTES)
          .coerceAtLeast(MIN_INTERVAL_MINUTES),
      )
      return if (config.isUsable) config else null
    }

    /** Guarda el token access y el refresh renovados. */
    fun saveTokens(context: Context, accessToken: String, refreshToken: String) {
      prefs(context).edit()
        .putString(KEY_TOKEN, accessToken)
        .putString(KEY_REFRESH, refreshToken)
        .apply()
    }

    private fun prefs(context: Context): SharedPreferences =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
  }
}
