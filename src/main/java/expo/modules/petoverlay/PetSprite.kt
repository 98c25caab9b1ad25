package expo.modules.petoverlay

const val MUNECA_DEL_BLANDIDO = 0.7f

val POSES_QUE_BLANDEN = setOf(
  PetAnimation.Kicking,
  PetAnimation.Blocking,
  PetAnimation.Scuffling,
)

const val ANCHO_DEL_CUERPO = 62f

val SIN_GIRO_DEL_BRAZO = setOf("latigo")

const val CAJA_DE_DISENO = 114f

const val CAJA_CON_ARMA = 134f

const val CAJA_CON_GORRO = CAJA_DE_DISENO + 32f

const val CAJA_CON_CAPA = CAJA_DE_DISENO + 8f

/**
 * The largest of 134, 146 and 122, which is 146.
 */
val CAJA_DEL_PROBADOR = maxOf(CAJA_CON_ARMA, CAJA_CON_GORRO, CAJA_CON_CAPA)

/**
 * 0.66 * 62 = 40.92.
 */
const val TRONCO_DE_ADULTA = TRONCO_SOBRE_CUERPO * ANCHO_DEL_CUERPO

const val TRONCO_SOBRE_CUERPO = 0.66f

fun ejeVerticalDe(f: SpriteFrame): EjeVertical {
  val body = 56f
  // Squash below 1 stretches the height: 0.8 gives 70 from a body of 56. Squash must be nonzero.
  val heightScale = body / f.squash
  val torso = heightScale * f.growthStage.bodyScale / f.growthStage.headRatio
  val legBase = Esqueleto.alcanceVertical(
    Esqueleto.posturaDe(f.animation, f.elapsed, f.walkPhase),
  ) - 2f
  // Hop lifts the base by 14 units per unit of hop. With hop 0 the base is 6 + legBase.
  val baseY = f.hop * 14f + 6f + legBase
  // The middle sits 44% of the way up the torso from the base. A torso of 56 puts it 24.64 above
  // baseY.
  val medio = 0.44f * torso + baseY
  return EjeVertical(6f, baseY, medio, torso + medio)
}
