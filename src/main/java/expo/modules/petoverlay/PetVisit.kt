/*
 * Immutable value describing one pet visit: its kind, the other party's name, a presence flag,
 * timing in seconds, and the pet's look and voice settings.
 */
package expo.modules.petoverlay

/**
 * By default a visit starts now and lasts 90 seconds; ganeYo and pelo are nullable, so null stays
 * distinct from false or any string.
 */
data class PetVisit(
    val kind: String,
    val otherName: String,
    val iAmThere: Boolean,
    val secondsUntilStart: Float = 0f,
    val secondsLeft: Float = 90f,
    val species: PetSpecies = PetSpecies.Original,
    val appearanceVariant: PetAppearanceVariant = PetAppearanceVariant.Other,
    val growthStage: PetGrowthStage = PetGrowthStage.Adult,
    val equipado: Equipado = Equipado.NADA,
    val pelo: String? = null,
    val colorPrincipal: Int = 0,
    val voiceSeed: Int = 0,
    val ganeYo: Boolean? = null,
)
