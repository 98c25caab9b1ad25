/*
 * Receives sync settings as an Expo record and turns them into a PetSyncConfig, trimming
 * surrounding whitespace from every string field.
 */
package expo.modules.petoverlay

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class SyncConfigRecord : Record {
    @Field val baseUrl: String = ""
    @Field val token: String = ""
    @Field val refreshToken: String = ""
    @Field val petId: String = ""
    @Field val intervalMinutes: Int = 5

    /**
     * Intervals below 5 minutes are raised to 5, so 2 becomes 5.
     */
    fun toConfig() = PetSyncConfig(
        baseUrl = baseUrl.trim(),
        token = token.trim(),
        refreshToken = refreshToken.trim(),
        petId = petId.trim(),
        intervalMinutes = intervalMinutes.coerceAtLeast(5),
    )
}
