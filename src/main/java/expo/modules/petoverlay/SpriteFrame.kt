package expo.modules.petoverlay

/**
 * Todo lo que hace falta para pintar un fotograma del sprite, en un solo objeto.
 */
data class SpriteFrame(
    val mood: PetMood = PetMood.Neutral,
    val animation: PetAnimation = PetAnimation.Idle,
    val elapsed: Float = 0f,
    val facingRight: Boolean = true,
    val deEspaldas: Boolean = false,
    val blink: Float = 0f,
    val walkPhase: Float = 0f,
    val squash: Float = 1f,
    val hop: Float = 0f,
    val headTilt: Float = 0f,
    val guardia: Float = 0f,
    /** Null si no está hablando. */
    val hablando: Float? = null,
    /** Null para no pintar globito. */
    val globito: Globito? = null,
    val manoEn: Float? = null,
    val manoLateral: Float = 0f,
    val growthStage: PetGrowthStage = PetGrowthStage.Adult,
    /** Huellas de crianza acumuladas. */
    val marcas: RunasDeCrianza.Nivel = RunasDeCrianza.Nivel.Limpia,
    val wellbeing: Int = 60,
    val species: PetSpecies = PetSpecies.Original,
    val appearanceVariant: PetAppearanceVariant = PetAppearanceVariant.Other,
    val tailLag: Float = 0f,
    val earLag: Float = 0f,
    val rotacion: Float = 0f,
    val dx: Float = 0f,
    val guantes: Boolean = false,
    val enUnJuego: Boolean = false,
    val equipado: Equipado = Equipado.NADA,
    val pelo: String? = null,
    val colorPrincipal: Int = 0,
    val genoma: Genoma? = null,
    val intensidadDelAdn: Float = 0f,
)
