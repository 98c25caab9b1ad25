/*
 * Draws one frame of the pet onto an Android Canvas from a SpriteFrame, converting design units to
 * pixels with u, the smaller view side divided by a box size. ejeVerticalDe turns the frame into
 * heights above the floor. draw stacks layers back to front: shadow, worn back item, limbs, tail,
 * trunk, head, front limbs, equipment, the tilted face group, then unmirrored effects. Mirroring,
 * lunge and tilt are applied once to the canvas and undone before the effects. The paints, path,
 * rect, gradient cache and weapon-hand fields are shared state reused across calls, so most
 * helpers put back the shader or alpha they change.
 */
package expo.modules.petoverlay

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin

/**
 * Fraction of the arm's swing away from rest that a held weapon follows in wielding poses.
 */
const val MUNECA_DEL_BLANDIDO = 0.7f

/**
 * Poses in which a held item turns with the arm.
 */
val POSES_QUE_BLANDEN = setOf(
  PetAnimation.Kicking,
  PetAnimation.Blocking,
  PetAnimation.Scuffling,
)

/**
 * Width of an adult head in design units, before squash and growth scaling.
 */
const val ANCHO_DEL_CUERPO = 62f

/**
 * Held items listed here keep a zero turn even in wielding poses.
 */
val SIN_GIRO_DEL_BRAZO = setOf("latigo")

/**
 * Box sizes in design units; a larger box gives a smaller u and so a smaller pet.
 */
const val CAJA_DE_DISENO = 114f

const val CAJA_CON_ARMA = 134f

/**
 * 114 + 32 = 146 units.
 */
const val CAJA_CON_GORRO = CAJA_DE_DISENO + 32f

const val CAJA_CON_CAPA = CAJA_DE_DISENO + 8f

/**
 * 146, the largest of 134, 146 and 122, so the preview scales as for the biggest of these boxes.
 */
val CAJA_DEL_PROBADOR = maxOf(CAJA_CON_ARMA, CAJA_CON_GORRO, CAJA_CON_CAPA)

const val TRONCO_SOBRE_CUERPO = 0.66f

/**
 * 0.66 × 62 = 40.92 units.
 */
const val TRONCO_DE_ADULTA = TRONCO_SOBRE_CUERPO * ANCHO_DEL_CUERPO

/**
 * Returns heights in design units, measured up from the bottom edge of the box; draw turns each
 * into a y coordinate as h − value × u. The floor is at 6. The base adds the leg reach minus 2,
 * plus 14 units per unit of hop. The middle adds 0.44 of the torso, and the top a whole torso
 * more. Example: squash 1 and a stage whose bodyScale equals its headRatio give a torso of 56, so
 * the top sits 1.44 × 56 = 80.64 units above the base.
 */
fun ejeVerticalDe(f: SpriteFrame): EjeVertical {
  val body = 56f
  // Squash below 1 stretches the height: 0.8 gives 70 units instead of 56.
  val heightScale = body / f.squash
  val torso = heightScale * f.growthStage.bodyScale / f.growthStage.headRatio
  val legBase = Esqueleto.alcanceVertical(
    Esqueleto.posturaDe(f.animation, f.elapsed, f.walkPhase),
  ) - 2f
  val baseY = f.hop * 14f + 6f + legBase
  val medio = 0.44f * torso + baseY
  return EjeVertical(6f, baseY, medio, torso + medio)
}

/**
 * Draws the pet (body, face, limbs, tail, equipment and effects) onto a canvas.
 */
class PetSprite {

  private companion object {
    /** Wellbeing from which the mouth smiles. */
    const val CONTENTA = 60
    /** Wellbeing below which the mouth frowns. */
    const val MALESTAR = 35
  }

  /**
   * Fill paint shared by most parts. While the head is drawn it carries the cached radial
   * gradient, so each helper that fills with a flat color saves, nulls and restores its shader.
   */
  private val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val outlinePaint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      color = Color.argb(70, 0, 0, 0)
    }
  private val darkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF2B2B3A.toInt() }
  private val heartPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE86A7C.toInt() }
  private val sparkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFD86B.toInt() }
  private val polvoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD9D2C4.toInt() }
  private val tierraPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFB08A63.toInt() }
  private val gotaPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFAFD8F0.toInt() }
  private val notaPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFC7A6F0.toInt() }
  private val golpePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF2F2F2.toInt() }
  private val whitePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
  private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(45, 0, 0, 0) }
  private val cheekPaint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(90, 255, 120, 140) }
  private val strokePaint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeCap = Paint.Cap.ROUND
      color = 0xFF2B2B3A.toInt()
    }
  private val zPaint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = 0xCC5A6B8C.toInt()
      isFakeBoldText = true
    }
  private val miembroPaint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeCap = Paint.Cap.ROUND
    }

  /**
   * Cache key for the body gradient: the shader is rebuilt only when one of these drifts by more
   * than half a pixel or the color changes.
   */
  private var gradientSize = 0f
  private var gradientColor = 0
  private var gradientCenterX = 0f
  private var gradientCenterY = 0f

  // Where the hand holding the weapon ended up this frame, and how far the weapon was turned.
  private var manoDelArmaX = 0f
  private var manoDelArmaY = 0f
  private var giroDelArma = 0f

  private val INCLINACION_DE_GUARDIA = 13f

  /**
   * Signs for the left and right copies of symmetric parts.
   */
  private val LADOS = floatArrayOf(-1f, 1f)

  private val guantePaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val globitoPaint = Paint(Paint.ANTI_ALIAS_FLAG)

  /**
   * Scratch rect and path reused by the helpers, which reset them before building each shape.
   */
  private val rect = RectF()
  private val path = Path()

  /**
   * The mood picks a tint. The base is colorPrincipal when it is non-zero, otherwise a per-species
   * color, with none for Original. RasgosHeredados.cuerpo then decides the inherited color; if it
   * returns null, the mood color is used alone.
   */
  private fun bodyColorFor(frame: SpriteFrame): Int {
    val moodColor =
      when (frame.mood) {
        PetMood.Happy -> 0xFF7FE3B0.toInt()
        PetMood.Hungry -> 0xFFE9C77A.toInt()
        PetMood.Tired -> 0xFF9BB0C9.toInt()
        PetMood.Sleeping -> 0xFF8FA3BE.toInt()
        PetMood.Bored -> 0xFFB8BFC9.toInt()
        PetMood.Angry -> 0xFFE59191.toInt()
        PetMood.Curious -> 0xFF8CD3E8.toInt()
        PetMood.Neutral -> 0xFF8FDCC4.toInt()
      }

    val base: Int? =
      if (frame.colorPrincipal != 0) {
        frame.colorPrincipal
      } else if (frame.species == PetSpecies.Original) {
        null
      } else if (frame.species == PetSpecies.CloudPup) {
        0xFFA9E4D4.toInt()
      } else if (frame.species == PetSpecies.Axolotl) {
        0xFF8CD3E8.toInt()
      } else {
        0xFFE9C77A.toInt()
      }
    val heredado = RasgosHeredados.cuerpo(base, frame) ?: return moodColor

    // The mood tints the whole body; the base color still shows through.
    val weight = if (frame.mood == PetMood.Neutral) 0.12f else 0.34f
    // Example: a red channel of 200 blended with a mood channel of 100 at 0.34 gives 200 × 0.66 +
    // 100 × 0.34 = 166.
    return blend(heredado, moodColor, weight)
  }

  fun draw(
    canvas: Canvas,
    width: Int,
    height: Int,
    frame: SpriteFrame,
    cajaForzada: Float? = null,
  ) {
    if (width <= 0 || height <= 0) return

    // Cleared on every frame, so a frame without a held item hands zeros to the attack effect
    // rather than the previous frame's hand.
    manoDelArmaX = 0f
    manoDelArmaY = 0f
    giroDelArma = 0f
    val w = width.toFloat()
    val h = height.toFloat()

    // A back item is either worn on the body or held in the hand.
    val lomo = frame.equipado.lomo
    // Cosmeticos.esDeMano splits the single back slot, so at most one of these two is non-null.
    val lomoEnElCuerpo = if (lomo != null && !Cosmeticos.esDeMano(lomo)) lomo else null
    val lomoEnLaMano = if (lomo != null && Cosmeticos.esDeMano(lomo)) lomo else null

    // `cajaForzada` overrides the box the equipment needs, which sets the scale.
    val caja = cajaForzada ?: Cosmeticos.cajaQueNecesita(frame.equipado)
    // Example: a 292 × 400 view with a 146-unit box gives u = 2.
    val u = min(w, h) / caja

    val growth = frame.growthStage
    // Head width in pixels: 62 units scaled by u, squash and both growth factors.
    val bodyW = ANCHO_DEL_CUERPO * u * frame.squash * growth.bodyScale * growth.headRatio
    val cx = w / 2f
    val espalda = frame.deEspaldas

    // Everything is anchored to the floor.
    val eje = ejeVerticalDe(frame)
    // Heights from ejeVerticalDe become y coordinates measured down from the top of the canvas.
    val groundY = h - eje.piso * u
    val pose = Esqueleto.posturaDe(frame.animation, frame.elapsed, frame.walkPhase)

    val hipY = h - eje.cadera * u
    val neckY = h - eje.cuello * u
    val topY = h - eje.coronilla * u
    // Head center, used as the mirror axis and as the pivot for head tilt.
    val headCy = (topY + neckY) / 2f

    val bodyH = bodyW * TRONCO_SOBRE_CUERPO
    // Trunk height with squash divided back out, for items that should not stretch with the body;
    // squash is floored at 0.01 so the division stays finite.
    val bodyHSinEstirar = bodyH / frame.squash.coerceAtLeast(0.01f)
    // The trunk starts 5 units above the neck line, so the head overlaps its top.
    val torsoTop = neckY - 5f * u
    val bodyCy = (torsoTop + hipY) / 2f

    val eyeR = 5.2f * u * growth.headRatio
    val hop = frame.hop
    val eyeY = topY + (neckY - topY) * 0.42f

    // The shadow stays on the floor: when he takes off it weakens and shrinks.
    val saltoVisual = hop.coerceIn(0f, 1.8f)
    // Example at hop 1: zoom is 0.7 of bodyScale, the strong shadow alpha is 11 and the soft one
    // 14. At hop 1.8 the strong oval vanishes (alpha 0) and the soft one drops to 8.
    val bodyZoom = (1f - 0.3f * saltoVisual).coerceAtLeast(0.35f) * growth.bodyScale
    val sombraFuerte = (45 * (1f - 0.75f * saltoVisual)).toInt().coerceIn(0, 45)
    val sombraSuave = (22 * (1f - 0.35f * saltoVisual)).toInt().coerceIn(0, 22)
    shadowPaint.alpha = sombraSuave
    rect.set(cx - 32f * u * bodyZoom, groundY - 5f * u, cx + 32f * u * bodyZoom, groundY + 5f * u)
    canvas.drawOval(rect, shadowPaint)
    shadowPaint.alpha = sombraFuerte
    rect.set(cx - 26f * u * bodyZoom, groundY - 4f * u, cx + 26f * u * bodyZoom, groundY + 4f * u)
    canvas.drawOval(rect, shadowPaint)
    shadowPaint.alpha = 45

    // Mirror around the head center; tilt around the floor point.
    canvas.save()
    // !facingRight binds before xor, so the sprite is mirrored when exactly one holds: facing left
    // seen from the front, or facing right seen from behind.
    if (!frame.facingRight xor espalda) canvas.scale(-1f, 1f, cx, headCy)
    // dx is a fraction of head width: 0.2 on a 124 px head shifts the sprite 24.8 px.
    if (frame.dx != 0f) canvas.translate(frame.dx * bodyW, 0f)
    // Tilt pivots on the floor point under the center, so the feet stay near the ground.
    if (frame.rotacion != 0f) canvas.rotate(frame.rotacion, cx, groundY)

    // A worn back item seen from the front goes behind everything.
    lomoEnElCuerpo?.let { item ->
      if (!espalda) {
        // The unsquashed trunk height keeps the worn item from stretching with squash.
        val a = anclaje(frame, cx, bodyCy, bodyHSinEstirar, u, eyeY, eyeR, pisoY = groundY)
        Cosmeticos.lomo(canvas, item, a, frame.equipado.dibujoDe(item))
      }
    }

    // The seat is drawn before the back limbs, so the pet sits on it.
    if (frame.animation == PetAnimation.WatchingScreen) sillita(canvas, cx, groundY, u, bodyH)
    // Back limbs, behind the body.
    drawMiembros(canvas, cx, torsoTop, hipY, bodyH, groundY, u, frame, pose, adelante = false)
    // Seen from the front, the tail goes behind the trunk.
    if (!espalda) drawTail(canvas, cx, bodyCy, bodyH, u, frame)

    // The item aura goes behind the body, and not while kicking or scuffling.
    if (!frame.equipado.vacio && frame.animation != PetAnimation.Kicking && frame.animation != PetAnimation.Scuffling) {
      Cosmeticos.auraDeItem(canvas, frame.equipado.lomo, anclaje(frame, cx, bodyCy, bodyH, u, eyeY, eyeR))
    }

    // Draws the trunk between torsoTop and hipY, with bodyH as its width.
    drawTorso(canvas, cx, torsoTop, hipY, bodyH, u, frame)

    MarcasDeEtapa.panal(canvas, frame.growthStage, cx, torsoTop, hipY, bodyH)
    RunasDeCrianza.enElLomo(canvas, frame.marcas, frame.species, cx, torsoTop, hipY, bodyH, frame.deEspaldas)

    // drawBody draws the head, spanning topY to neckY, over the trunk.
    drawBody(canvas, cx, topY, neckY, bodyW, u, frame)

    // Seen from behind, the tail is drawn after the head, so it covers the body.
    if (espalda) drawTail(canvas, cx, bodyCy, bodyH, u, frame)
    // Front limbs, over the body.
    val brazoDelante = drawMiembros(canvas, cx, torsoTop, hipY, bodyH, groundY, u, frame, pose, adelante = true)

    // Torso and neck equipment go after the body and before the head.
    if (!frame.equipado.vacio) {
      val eq = frame.equipado
      val a = anclaje(frame, cx, bodyCy, bodyH, u, eyeY, eyeR, altoTorso = hipY - torsoTop, pisoY = groundY)
      Cosmeticos.torso(canvas, eq.torso, a, eq.dibujoDe(eq.torso))
      val aCuello = anclaje(frame, cx, neckY, bodyH, u, eyeY, eyeR)
      Cosmeticos.cuello(canvas, eq.cuello, aCuello, eq.dibujoDe(eq.cuello))
    }

    // A held item is drawn with its grip point on the front hand.
    if (lomoEnLaMano != null && brazoDelante != null) {
      val a = anclaje(frame, cx, bodyCy, bodyHSinEstirar, u, eyeY, eyeR, pisoY = groundY)
      val px = Cosmeticos.agarreX(lomoEnLaMano, a)
      val py = Cosmeticos.agarreY(lomoEnLaMano, a)

      // atan2(dx, dy) gives the arm's direction in degrees from straight down: a tip directly
      // below the root gives 0, and one directly to its right gives 90.
      var angulo = Math.toDegrees(atan2((brazoDelante.punta.x - brazoDelante.raiz.x).toDouble(), (brazoDelante.punta.y - brazoDelante.raiz.y).toDouble())).toFloat()

      // In wielding poses the weapon turns with the arm, except items that never turn.
      angulo =
        if (frame.animation in POSES_QUE_BLANDEN && lomoEnLaMano !in SIN_GIRO_DEL_BRAZO) {
          // Example: an arm 20° past its rest angle turns the item by 0.7 × −20 = −14°.
          MUNECA_DEL_BLANDIDO * (Esqueleto.ANGULO_DEL_BRAZO_EN_REPOSO - angulo)
        } else {
          0f
        }

      // Kept for the attack effect drawn later.
      manoDelArmaX = brazoDelante.punta.x
      manoDelArmaY = brazoDelante.punta.y
      giroDelArma = angulo

      canvas.save()
      // Translating by tip minus grip and then rotating about the grip point puts the grip exactly
      // on the hand, whatever the angle.
      canvas.translate(brazoDelante.punta.x - px, brazoDelante.punta.y - py)
      canvas.rotate(angulo, px, py)
      Cosmeticos.lomo(canvas, lomoEnLaMano, a, frame.equipado.dibujoDe(lomoEnLaMano))
      canvas.restore()
    }

    // Seen from behind, a worn back item covers the body.
    if (espalda && lomoEnElCuerpo != null) {
      Cosmeticos.lomo(canvas, lomoEnElCuerpo, anclaje(frame, cx, bodyCy, bodyHSinEstirar, u, eyeY, eyeR, pisoY = groundY), frame.equipado.dibujoDe(lomoEnElCuerpo))
    }

    // The head turns a little toward where the hand is.
    val look = frame.manoEn
    // Example: manoEn 0 and manoLateral 1 give 0.45 × 34 + 9 = 24.3, clamped to 20°. manoEn 0.45
    // with no lateral offset gives 0.
    val turnNudge =
      if (look == null) {
        0f
      } else {
        ((0.45f - look.coerceIn(0f, 1f)) * 34f + frame.manoLateral.coerceIn(-1f, 1f) * 9f)
          .coerceIn(-20f, 20f)
      }
    canvas.save()
    // Only the face, marks, hair and head gear turn with this rotation; it is restored right after
    // the head gear.
    canvas.rotate(frame.headTilt + turnNudge, cx, headCy)
    if (!espalda) drawFace(canvas, cx, topY, neckY, bodyW, u, frame)
    // The face anchor passes 62 as anchoDeAdulta, where the other anchors keep the default of
    // 40.92.
    val aCara = anclaje(frame, cx, topY, bodyW, u, eyeY, eyeR, anchoDeAdulta = ANCHO_DEL_CUERPO)

    MarcasDeEtapa.granitos(canvas, frame.growthStage, aCara)
    RunasDeCrianza.enLaCara(canvas, frame.marcas, frame.species, aCara)
    // Hair and grey hair only when no wig is worn.
    if (!frame.equipado.llevaPeluca) {
      PeloDeMascota.dibujar(canvas, frame.pelo, aCara)
      MarcasDeEtapa.canas(canvas, frame.growthStage, aCara)
    }
    if (!frame.equipado.vacio) {
      val eq = frame.equipado
      Cosmeticos.cabeza(canvas, eq.cabeza, aCara, eq.dibujoDe(eq.cabeza))
    }
    canvas.restore()

    // The attack effect goes after the head rotation, from the hand position recorded above.
    if (!frame.equipado.vacio) {
      val eq = frame.equipado
      val a =
        anclaje(
          frame, cx, bodyCy, bodyH, u, eyeY, eyeR,
          pisoY = groundY,
          lienzoW = w,
          lienzoH = h,
          manoX = manoDelArmaX,
          manoY = manoDelArmaY,
          giroDelArma = giroDelArma,
        )
      // Drawn inside the outer mirror and tilt but outside the head rotation, at the hand position
      // recorded above.
      Cosmeticos.efectoDeAtaque(canvas, eq.lomo, a)
    }
    // Undoes the mirror, shift and tilt, so the effects below use plain canvas coordinates and
    // pick their own side.
    canvas.restore()

    // Effects, unmirrored, over everything.
    if (frame.animation == PetAnimation.Sleeping) drawSleepZs(canvas, cx + u * 22f, topY - 4f * u, u, frame.elapsed)
    frame.globito?.let { dibujarElGlobito(canvas, it, cx, topY, u, frame.elapsed) }
    when (frame.animation) {
      PetAnimation.BeingPetted -> drawHearts(canvas, cx, topY, u, frame.elapsed)
      PetAnimation.Praised -> drawSparks(canvas, cx, topY, u, frame.elapsed)
      PetAnimation.Sneezing -> drawGotas(canvas, cx, headCy, u, frame)
      PetAnimation.Digging -> drawTierra(canvas, cx, groundY, u, frame.elapsed)
      PetAnimation.ShakingOff, PetAnimation.Rolling -> drawPolvo(canvas, cx, groundY, u, frame.elapsed)
      PetAnimation.Zoomies -> drawPolvo(canvas, cx, groundY, u, frame.elapsed)
      PetAnimation.Dancing -> drawNotas(canvas, cx, topY, u, frame.elapsed)
      PetAnimation.Startled -> drawSusto(canvas, cx, topY, u, frame.elapsed)
      PetAnimation.Scuffling, PetAnimation.Kicking -> drawChoque(canvas, cx, headCy, u, frame)
      else -> Unit
    }
  }

  /** Drop of water: small sneeze shower on the muzzle. */
  private fun drawGotas(
    canvas: Canvas,
    cx: Float,
    cy: Float,
    u: Float,
    frame: SpriteFrame,
  ) {
    // Drops show while elapsed is between about 0.55 s and 1.3 s: p runs from 0 to 1 over 0.75 s,
    // and drawing stops at p = 1.
    val t = frame.elapsed
    if (t < 0.54599994f) return
    val p = ((t - 0.55f) / 0.75f).coerceIn(0f, 1f)
    if (p >= 1f) return
    // Same mirror rule as the canvas in draw, needed because effects are drawn unmirrored.
    val side = if (!frame.facingRight xor frame.deEspaldas) -1f else 1f

    for (i in 0..3) {
      val spread = 8f + i.toFloat() * 5f
      // Fan offsets of −5.25, −1.75, 1.75 and 5.25 units spread the four drops vertically; the p²
      // term makes them drop faster as they travel.
      val fan = (i - 1.5f) * 3.5f
      val x = cx + side * (spread + p * 30f) * u
      val y = cy - 2f * u + fan * u + p * p * 16f * u
      val r = (2.2f - i * 0.25f) * u * (1f - p)
      gotaPaint.alpha = (220f * (1f - p)).toInt().coerceIn(0, 255)
      canvas.drawCircle(x,y, r.coerceAtLeast(0.3f), gotaPaint)
    }
    // Paints persist between frames, so the alpha goes back to full.
    gotaPaint.alpha = 255
  }

  /**
   * Draws a wooden seat at floor level: a top board, a darker front edge and two splayed legs. w
   * is half the seat width, and the shader is lifted for the flat fills and put back afterward.
   */
  private fun sillita(canvas: Canvas,cx: Float, yPiso: Float, u: Float, bodyW: Float) {
    val w = bodyW * 0.68f
    val h = 3.4f * u
    val shader = bodyPaint.shader
    bodyPaint.shader = null
    bodyPaint.style = Paint.Style.FILL

    bodyPaint.color = 0xFF8A6034.toInt()
    canvas.drawRoundRect(cx - w, yPiso - h * 0.5f, cx + w, yPiso + h, h * 0.6f, h * 0.6f, bodyPaint)

    bodyPaint.color = 0xFF6B4A2F.toInt()
    canvas.drawRoundRect(cx - w, yPiso + h * 0.35f, cx + w, yPiso + h, h * 0.5f, h * 0.5f, bodyPaint)

    bodyPaint.color = 0xFF4E351F.toInt()
    for (side in intArrayOf(-1, 1)) {
      val baseX = cx + side * w * 0.72f
      val frontX = cx + side * w * 0.94f
      path.reset()
      path.moveTo(baseX - u * 1.7f, yPiso + h * 0.4f)
      path.lineTo(baseX + u * 1.7f, yPiso + h * 0.4f)
      path.lineTo(frontX + u * 1.5f, yPiso + u * 5.4f)
      path.lineTo(frontX - u * 1.5f, yPiso + u * 5.4f)
      path.close()
      canvas.drawPath(path, bodyPaint)
    }
    bodyPaint.shader = shader
  }

  /** Earth thrown back while digging. */
  private fun drawTierra(canvas: Canvas,cx: Float, yPiso: Float, u: Float, t: Float) {
    val strength = 1.8f
    for (i in 0 until 5) {
      // Five clods with phases 0.2 apart, each repeating every 1/1.8 ≈ 0.56 s. They fly to the
      // left of center along a sine arc that peaks 15 units up at p = 0.5, shrinking and fading as
      // they go. Effects are unmirrored, so the clods always go left.
      val p = (t * strength + i * 0.2f) % 1f
      val x = cx - 10f * u - p * 26f * u
      val y = yPiso - sin(PI.toFloat() * p) * 15f * u
      val r = (2.4f - p * 1.2f) * u
      tierraPaint.alpha = (230f * (1f - p)).toInt().coerceIn(0, 255)
      canvas.drawCircle(x,y, r.coerceAtLeast(0.3f), tierraPaint)
    }
    tierraPaint.alpha = 255
  }

  /** Run dust on the floor. */
  private fun drawPolvo(canvas: Canvas,cx: Float, yPiso: Float, u: Float, t: Float) {
    val strength = 1.1f
    for (i in 0..3) {
      // Four puffs alternate sides, each cycling every 1/1.1 ≈ 0.91 s. They drift 18 units outward
      // and 8 up, growing from 2 to 5.4 units and fading from alpha 190.
      val p = (t * strength + i * 0.27f) % 1f
      val side = if (i % 2 == 0) -1f else 1f
      val x = cx + side * (12f + p * 18f) * u
      val y = yPiso - 2f * u - p * 8f * u
      val r = (2f + p * 3.4f) * u
      polvoPaint.alpha = (190f * (1f - p)).toInt().coerceIn(0, 255)
      canvas.drawCircle(x,y, r,polvoPaint)
    }
    polvoPaint.alpha = 255
  }

  /** Music notes rising over the head. */
  private fun drawNotas(canvas: Canvas,cx: Float, cyTorso: Float, u: Float, t: Float) {
    for (i in 0..2) {
      // Three notes cycling every 2 s, in columns 14 units apart with a sine wobble, rising 19
      // units; each note is a round head with a stem on its right.
      val p = (t * 0.5f + i * 0.36f) % 1f
      val alpha = (230f * (1f - p)).toInt().coerceIn(0, 255)
      // The alpha reaches 0 only when p is within about 0.004 of 1.
      if (alpha <= 0) continue
      val x = cx + (i - 1) * 14f * u + sin(p * 7f + i * 2f) * 5f * u
      val y = cyTorso + 2f * u - p * 19f * u
      val r = 2.4f * u

      notaPaint.alpha = alpha
      canvas.drawCircle(x,y, r,notaPaint)
      canvas.drawRect(x + r * 0.65f, y - r * 3.4f, x + r * 1.15f, y, notaPaint)
    }
    notaPaint.alpha = 255
  }

  /** The jump-scare: an exclamation mark popping up, big and fast. */
  private fun drawSusto(
    canvas: Canvas,
    cx: Float,
    topY: Float,
    u: Float,
    t: Float
  ) {
    val dur = 0.7f
    val p = (t / dur).coerceIn(0f, 1f)
    if (p >= 1f) return

    // Snap in: scale up fast, then hold.
    val pop = if (p < 0.18f) p / 0.18f * 1.25f else 1.25f - (p - 0.18f) * 0.3f
    // Example: at p = 0.09 the scale is 0.625; it peaks at 1.25 at p = 0.18 and eases to about 1.0
    // by p = 1. At p = 0.5 the scale is 1.154 and the alpha is (1 − 0.25) × 245 ≈ 183.
    val alpha = ((1f - p * p) * 245f).toInt().coerceIn(0, 255)
    val bx = cx + u * 16f
    val top = topY - u * 3f
    val w = 1.9f * u * pop
    val h = 8.5f * u * pop
    golpePaint.alpha = alpha
    // A bar from top − h down to top + 0.35h, then a dot centered at top + 0.78h, form the mark.
    canvas.drawRoundRect(bx - w, top - h, bx + w, top + h * 0.35f, w, w, golpePaint)
    canvas.drawCircle(bx, top + h * 0.78f, w * 1.05f, golpePaint)
    golpePaint.alpha = 255
  }

  /** Impact star in front of the head when the body tilts or lunges. */
  private fun drawChoque(canvas: Canvas,cx: Float, headCy: Float, u: Float, frame: SpriteFrame) {
    val rot = abs(frame.rotacion)
    // Drawn only while the body is tilted more than 10° either way or lunged forward by more than
    // 0.18 of the head width; a backward dx never counts.
    val encuentro = rot > 10f || frame.dx > 0.18f
    if (!encuentro) return
    val side = if (!frame.facingRight xor frame.deEspaldas) -1f else 1f
    val bx = cx + side * u * 26f
    val by = headCy - 4f * u
    val star = 5.5f * u
    golpePaint.alpha = 235
    for (i in 0..5) {
      // Six dots 60° apart on a ring that turns 90° per second, plus a center dot.
      val ang = Math.toRadians(i * 60.0 + frame.elapsed * 90.0)
      canvas.drawCircle(bx + (cos(ang) * star).toFloat(),by + (sin(ang) * star).toFloat(), 1.7f * u,golpePaint)
    }
    canvas.drawCircle(bx,by, 2.4f * u,golpePaint)
    golpePaint.alpha = 255
  }

  /** Little hearts rising from the head. */
  private fun drawHearts(canvas: Canvas,cx: Float, topY: Float, u: Float, t: Float) {
    val n = 3
    for (i in 0 until n) {
      // Three hearts, each repeating every 1/0.55 ≈ 1.82 s with phases 0.34 apart. They rise 18
      // units and grow from 0.7 to 1.1 of their base sizes of 3.6, 4.1 and 4.6 units.
      val p = (t * 0.55f + i * 0.34f) % 1f
      val alpha = ((1f - p) * 230f).toInt().coerceIn(0, 255)
      if (alpha <= 0) continue
      val spread = (i - 1) * 15f * u + sin(p * 6f + i) * 4f * u
      val bx = cx + spread
      val by = topY + u * 2f - p * 18f * u
      val size = (3.6f + i * 0.5f) * u * (0.7f + p * 0.4f)

      heartPaint.alpha = alpha
      // Two round lobes and a pointed bottom.
      canvas.drawCircle(bx - size * 0.5f, by - size * 0.35f, size * 0.62f, heartPaint)
      canvas.drawCircle(bx + size * 0.5f, by - size * 0.35f, size * 0.62f, heartPaint)
      path.reset()
      path.moveTo(bx - size * 1.08f, by - size * 0.18f)
      path.lineTo(bx, by + size * 1.15f)
      path.lineTo(bx + size * 1.08f, by - size * 0.18f)
      path.close()
      canvas.drawPath(path, heartPaint)
    }
    heartPaint.alpha = 255
  }

  /** Sparks bursting open from the head. */
  private fun drawSparks(canvas: Canvas,cx: Float, topY: Float, u: Float, t: Float) {
    // The local center is 6 units below topY, not the neckY used in draw.
    val neckY = topY + u * 6f
    for (i in 0 until 4) {
      val p = (t * 0.9f + i * 0.25f) % 1f
      val alpha = ((1f - p) * 240f).toInt().coerceIn(0, 255)
      if (alpha <= 0) continue
      // Four sparks on the diagonals, with the pattern turning 40° per second. Their distance
      // grows from 10 to 32 units, with vertical spread scaled by 0.55, and their radius shrinks
      // from 3.2 to 1.6 units. Each spark also gets four satellite dots at 2.1 radii.
      val ang = Math.toRadians(i * 90.0 + 45.0 + t * 40.0)
      val dist = (10f + p * 22f) * u
      val x = cx + (cos(ang) * dist).toFloat()
      val y = neckY + (sin(ang) * dist * 0.55f).toFloat()

      val r = (3.2f - p * 1.6f) * u
      sparkPaint.alpha = alpha
      canvas.drawCircle(x,y, r.coerceAtLeast(0.4f),sparkPaint)
      canvas.drawCircle(x,y - r * 2.1f, r * 0.36f, sparkPaint)
      canvas.drawCircle(x,y + r * 2.1f, r * 0.36f, sparkPaint)
      canvas.drawCircle(x - r * 2.1f,y, r * 0.36f, sparkPaint)
      canvas.drawCircle(x + r * 2.1f,y, r * 0.36f, sparkPaint)
    }
    sparkPaint.alpha = 255
  }

  /**
   * Draws the head, the rounded box from top to bottom that draw passes as topY and neckY. It adds
   * the gradient, inherited traits, ears or species parts, coat pattern, outline and species front
   * details.
   */
  private fun drawBody(
    canvas: Canvas,
    cx: Float,
    top: Float,
    bottom: Float,
    bodyW: Float,
    u: Float,
    frame: SpriteFrame,
  ) {
    val color = bodyColorFor(frame)
    // The gradient is rebuilt only when the size, color or position changes.
    val centerX = cx - bodyW * 0.2f
    // The light spot sits up and left of center, 0.2 of the width left and 30% down. The gradient
    // runs lighter at the spot, the base color at 55% and darker at the edge, over a radius of
    // 0.95 widths.
    val centerY = top + (bottom - top) * 0.3f
    if (abs(gradientSize - bodyW) > 0.5f || gradientColor != color ||
      abs(gradientCenterX - centerX) > 0.5f || abs(gradientCenterY - centerY) > 0.5f
    ) {
      gradientSize = bodyW
      gradientColor = color
      gradientCenterX = centerX
      gradientCenterY = centerY
      bodyPaint.shader =
        RadialGradient(
          centerX, centerY, bodyW * 0.95f,
          intArrayOf(lighten(color, 0.22f), color, darken(color, 0.12f)),
          floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP,
        )
    }

    // Inherited traits behind the head.
    RasgosHeredados.rasgos(canvas, frame, Genoma.Capa.Detras, RasgosHeredados.Anclas.deLaCabeza(cx, top, bottom, bodyW, u, frame), color)

    // Ears peek out from behind the head.
    val bob =
      when {
        // bob lifts the ears: 5 units when Alert, 3 when curious or looking around.
        frame.animation == PetAnimation.Alert -> 5f * u
        frame.mood == PetMood.Curious || frame.animation == PetAnimation.LookingAround -> 3f * u
        else -> 0f
      }
    // The first matching case wins, and negative values raise the ears.
    val earDrop =
      when {
        frame.animation == PetAnimation.Wary || frame.animation == PetAnimation.Cuddling -> 5f * u
        frame.animation == PetAnimation.Corrected -> 6f * u
        frame.animation == PetAnimation.Scuffling -> -2f * u
        frame.mood == PetMood.Tired || frame.mood == PetMood.Sleeping -> 4f * u
        frame.mood == PetMood.Angry -> -1.5f * u
        else -> 0f
      }
    // A short ear twitch once per cycle, except while sleeping.
    val shake =
      if (frame.animation == PetAnimation.Sleeping) {
        0f
      } else {
        // The twitch cycle lasts 1/0.37 ≈ 2.7 s. During its first 7%, about 0.19 s, the ears rise
        // along half a sine wave by up to 2.6 units.
        val fase = (frame.elapsed * 0.37f) % 1f
        if (fase < 0.07f) {
          sin(fase / 0.07f * PI.toFloat()) * 2.6f * u
        } else {
          0f
        }
      }
    // earLag raises the ears by 0.28 units per unit of lag.
    val earBase = top + earDrop - frame.earLag * 0.28f * u - shake
    val earY = earBase - bob
    when (frame.species) {
      PetSpecies.Original -> {
        val side = bodyW * 0.3f
        // RasgosHeredados.orejas returns true when it drew inherited ears; the default ears are
        // drawn only otherwise.
        if (!RasgosHeredados.orejas(canvas, frame, cx, earY, bodyW, u, color)) {
          drawEar(canvas, cx - side, earY, u, color, left = true)
          drawEar(canvas, cx + side, earY, u, color, left = false)
        }
      }
      // Cloud tufts are placed from earBase, so they skip the bob.
      PetSpecies.CloudPup -> drawCloudEars(canvas, cx, earBase, bodyW, u, color, frame)
      PetSpecies.Axolotl -> drawAxolotlGills(canvas, cx, top, bodyW, u, frame)
      PetSpecies.MothCat -> {
        drawMothWings(canvas, cx, top, bottom, bodyW, u, frame)
        val side = bodyW * 0.3f
        if (!RasgosHeredados.orejas(canvas, frame, cx, earY, bodyW, u, color)) {
          drawEar(canvas, cx - side, earY, u, color, left = true)
          drawEar(canvas, cx + side, earY, u, color, left = false)
        }
        drawAntennae(canvas, cx, top, u, frame)
      }
    }

    rect.set(cx - bodyW / 2f, top, cx + bodyW / 2f, bottom)
    // Filled with bodyPaint, whose shader the helpers above put back to the cached gradient.
    canvas.drawRoundRect(rect,bodyW * 0.5f, (bottom - top) * 0.46f, bodyPaint)
    // The coat pattern goes over the fill.
    RasgosHeredados.patron(canvas, frame, RasgosHeredados.Parte.Cabeza, rect, bodyW * 0.5f, (bottom - top) * 0.46f, u)
    outlinePaint.strokeWidth = 1.6f * u
    canvas.drawRoundRect(rect,
      bodyW * 0.5f,
      (bottom - top) * 0.46f,
      outlinePaint,
    )
    drawSpeciesFrontDetails(canvas, cx, top, bottom, bodyW, u, frame)
  }

  /** The trunk under the head, with its belly and skin layers. */
  private fun drawTorso(
    canvas: Canvas,
    cx: Float,
    top: Float,
    bottom: Float,
    bodyW: Float,
    u: Float,
    frame: SpriteFrame,
  ) {
    // The trunk uses a flat fill 12% darker than the body color. Layers go: behind traits, fill,
    // pattern, outline, belly, skin traits, skin item, front traits; the shader is restored at the
    // end.
    val color = darken(bodyColorFor(frame), 0.12f)
    val shader = bodyPaint.shader
    bodyPaint.shader = null
    bodyPaint.color = color
    val anclas = RasgosHeredados.Anclas.delTronco(cx, top, bottom, bodyW, u, frame)
    RasgosHeredados.rasgos(canvas, frame, Genoma.Capa.Detras, anclas, color)
    rect.set(cx - bodyW / 2f, top, cx + bodyW / 2f, bottom)
    val rx = bodyW * 0.45f
    val ry = (bottom - top) * 0.45f
    canvas.drawRoundRect(rect,rx,ry, bodyPaint)
    RasgosHeredados.patron(canvas, frame, RasgosHeredados.Parte.Tronco, rect, rx, ry, u)
    outlinePaint.strokeWidth = 1.6f * u
    canvas.drawRoundRect(rect,rx,ry, outlinePaint)
    // Belly in the middle.
    bodyPaint.color = RasgosHeredados.panza(lighten(bodyColorFor(frame), 0.24f), frame)
    // The belly is 60% of the trunk width, running from 34% down to 2.5 units above the bottom.
    // Its color starts 24% lighter than the body, then RasgosHeredados.panza adjusts it.
    val bellyW = bodyW * 0.6f
    val bellyTop = top + (bottom - top) * 0.34f
    rect.set(cx - bellyW / 2f, bellyTop, cx + bellyW / 2f, bottom - u * 2.5f)
    canvas.drawRoundRect(rect,bellyW * 0.5f, (bottom - bellyTop) * 0.5f, bodyPaint)
    RasgosHeredados.rasgos(canvas, frame, Genoma.Capa.Piel, anclas, bodyColorFor(frame))
    ObjetosPreciados.piel(canvas, frame.equipado.dibujoDe(frame.equipado.piel), anclas, bodyColorFor(frame))
    RasgosHeredados.rasgos(canvas, frame, Genoma.Capa.Delante, anclas, bodyColorFor(frame))
    bodyPaint.shader = shader
  }

  private fun drawEar(
    canvas: Canvas,
    x: Float,
    y: Float,
    u: Float,
    color: Int,
    left: Boolean,
  ) {
    path.reset()
    // dir pushes the curve's control point 3 units outward, so the tip leans away from the head.
    val dir = if (left) -1f else 1f
    path.moveTo(x - 7f * u, y + 6f * u)
    path.quadTo(x + dir * 3f * u, y - 16f * u, x + 8f * u, y + 5f * u)
    path.close()
    val shader = bodyPaint.shader
    bodyPaint.shader = null
    bodyPaint.color = darken(color, 0.06f)
    canvas.drawPath(path,bodyPaint)
    bodyPaint.shader = shader
  }

  /**
   * Size multiplier for species features such as gills, wings, antennae and tail pieces; every
   * stage from Adult on uses 1.
   */
  private fun featureScale(stage: PetGrowthStage): Float = when (stage) {
    PetGrowthStage.Baby -> 0.58f
    PetGrowthStage.Child -> 0.74f
    PetGrowthStage.Teen -> 0.88f
    PetGrowthStage.Young -> 0.96f
    PetGrowthStage.Adult, PetGrowthStage.Senior, PetGrowthStage.Elder -> 1f
  }

  private fun drawCloudEars(
    canvas: Canvas,
    cx: Float,
    earY: Float,
    bodyW: Float,
    u: Float,
    bodyColor: Int,
    frame: SpriteFrame,
  ) {
    val shader = bodyPaint.shader
    bodyPaint.shader = null
    bodyPaint.color = lighten(bodyColor, 0.2f)
    val tufts = when (frame.appearanceVariant) {
      PetAppearanceVariant.Masculine -> 2
      PetAppearanceVariant.Feminine,
      PetAppearanceVariant.Other -> 3
    }
    for (side in LADOS) {
      val base = cx + side * bodyW * 0.42f
      for (i in 0 until tufts) {
        // Tufts are centered on the base: with three tufts the offsets are −6, 0 and 6 units,
        // mirrored by side, and each tuft sits 2 units lower than the last.
        val offset = (i - (tufts - 1) / 2f) * 6f * u * side
        val y = earY + 8f * u + i * 2f * u
        canvas.drawCircle(base + offset, y, 8.5f * u, bodyPaint)
      }
    }
    bodyPaint.shader = shader
  }

  private fun drawAxolotlGills(
    canvas: Canvas,
    cx: Float,
    top: Float,
    bodyW: Float,
    u: Float,
    frame: SpriteFrame,
  ) {
    val scale = featureScale(frame.growthStage)
    val feminine = frame.appearanceVariant != PetAppearanceVariant.Masculine
    val shader = bodyPaint.shader
    bodyPaint.shader = null
    bodyPaint.color = 0xFFFF9B91.toInt()
    for (side in LADOS) {
      for (i in 0..2) {
        // Three gills per side, each stepping 2.6 units outward and 8 units down; featureScale
        // shrinks only their height.
        val x = cx + side * (bodyW * 0.43f + i * 2.6f * u)
        val y = top + (8f + i * 8f) * u
        // Checked case by case, Masculine gets pointed gills, while Feminine and Other get ovals.
        if (!feminine && (frame.appearanceVariant != PetAppearanceVariant.Other || i % 2 != 0)) {
          path.reset()
          path.moveTo(x - 4f * u, y + 5f * u)
          path.lineTo(x, y - 10f * u * scale)
          path.lineTo(x + 4f * u, y + 5f * u)
          path.close()
          canvas.drawPath(path,bodyPaint)
        } else {
          rect.set(x - 4.5f * u, y - 7f * u * scale, x + 4.5f * u, y + 7f * u * scale)
          canvas.drawOval(rect,bodyPaint)
        }
      }
    }
    bodyPaint.shader = shader
  }

  private fun drawMothWings(
    canvas: Canvas,
    cx: Float,
    top: Float,
    bottom: Float,
    bodyW: Float,
    u: Float,
    frame: SpriteFrame,
  ) {
    val scale = featureScale(frame.growthStage)
    val mid = (top + bottom) / 2f
    val shader = bodyPaint.shader
    bodyPaint.shader = null
    bodyPaint.color = Color.argb(220, 157, 224, 204)
    for (side in LADOS) {
      path.reset()
      path.moveTo(cx + side * bodyW * 0.32f, mid)
      // Each wing starts 0.32 widths out at mid-height, bulges past 0.78 widths plus 8 scaled
      // units above the top, and curves back by way of the bottom.
      path.quadTo(cx + side * (bodyW * 0.78f + 8f * u * scale), top - 5f * u * scale, cx + side * bodyW * 0.56f, mid + 14f * u * scale)
      path.quadTo(cx + side * bodyW * 0.42f, bottom, cx + side * bodyW * 0.32f, mid)
      path.close()
      canvas.drawPath(path,bodyPaint)
      canvas.drawPath(path,outlinePaint)
    }
    bodyPaint.shader = shader
  }

  private fun drawAntennae(
    canvas: Canvas,
    cx: Float,
    top: Float,
    u: Float,
    frame: SpriteFrame,
  ) {
    val scale = featureScale(frame.growthStage)
    strokePaint.strokeWidth = 1.8f * u
    strokePaint.color = 0xFF6E9E90.toInt()
    for (side in LADOS) {
      path.reset()
      path.moveTo(cx + side * 8f * u, top + 3f * u)
      // sway moves the control point; Other is asymmetric, −3 on the left and 1 on the right.
      val sway = when (frame.appearanceVariant) {
        PetAppearanceVariant.Masculine -> 1f
        PetAppearanceVariant.Feminine -> -3f
        PetAppearanceVariant.Other -> if (side < 0f) -3f else 1f
      }
      path.quadTo(cx + side * (11f + sway) * u, top - 15f * u * scale, cx + side * 17f * u, top - 18f * u * scale)
      canvas.drawPath(path,strokePaint)
    }
    // Puts back the default dark stroke color that other helpers draw with.
    strokePaint.color = 0xFF2B2B3A.toInt()
  }

  private fun drawSpeciesFrontDetails(
    canvas: Canvas,
    cx: Float,
    top: Float,
    bottom: Float,
    bodyW: Float,
    u: Float,
    frame: SpriteFrame,
  ) {
    val shader = bodyPaint.shader
    bodyPaint.shader = null
    // Original adds no front detail.
    when (frame.species) {
      PetSpecies.Original -> {
      }
      PetSpecies.CloudPup -> {
        bodyPaint.color = Color.argb(210, 255, 248, 222)
        val y = top + (bottom - top) * 0.72f
        canvas.drawCircle(cx - 6f * u,y, 7f * u,bodyPaint)
        canvas.drawCircle(cx + 6f * u,y, 7f * u,bodyPaint)
      }
      PetSpecies.Axolotl -> {
        bodyPaint.color = Color.argb(165, 255, 255, 255)
        rect.set(cx - bodyW * 0.24f, top + 7f * u, cx + bodyW * 0.24f, bottom - 5f * u)
        canvas.drawOval(rect,bodyPaint)
      }
      PetSpecies.MothCat -> {
        drawWingMarks(canvas, cx, top, bodyW, u, frame)
      }
    }
    bodyPaint.shader = shader
  }

  private fun drawWingMarks(
    canvas: Canvas,
    cx: Float,
    top: Float,
    bodyW: Float,
    u: Float,
    frame: SpriteFrame,
  ) {
    bodyPaint.color = Color.argb(180, 255, 245, 190)
    // Diamonds for every variant except Feminine, which gets dots, placed on the head's edges 22
    // units below the top. The caller clears and restores the shader.
    val diamond = frame.appearanceVariant != PetAppearanceVariant.Feminine
    val y = top + 22f * u
    for (side in LADOS) {
      val x = cx + side * bodyW * 0.5f
      if (diamond) {
        path.reset()
        path.moveTo(x, y - 4f * u)
        path.lineTo(x + 4f * u, y)
        path.lineTo(x, y + 4f * u)
        path.lineTo(x - 4f * u, y)
        path.close()
        canvas.drawPath(path,bodyPaint)
      } else {
        canvas.drawCircle(x,y,
          4f * u,
          bodyPaint,
        )
      }
    }
  }

  /**
   * A flat trunk box 26% darker than the body color with corner radius 0.4 × ancho; this version
   * takes no u and draws no outline or traits.
   */
  private fun drawTorso(
    canvas: Canvas,
    cx: Float,
    top: Float,
    bottom: Float,
    ancho: Float,
    frame: SpriteFrame,
  ) {
    val shader = bodyPaint.shader
    bodyPaint.shader = null
    bodyPaint.color = darken(bodyColorFor(frame), 0.26f)
    rect.set(cx - ancho / 2f, top, cx + ancho / 2f, bottom)
    canvas.drawRoundRect(rect, ancho * 0.4f, ancho * 0.4f, bodyPaint)
    bodyPaint.shader = shader
  }

  /** Draws one arm and one leg; returns the arm so a held item can be placed at its hand. */
  private fun drawMiembros(
    canvas: Canvas,
    cx: Float,
    bodyTop: Float,
    bodyBottom: Float,
    bodyW: Float,
    groundY: Float,
    u: Float,
    frame: SpriteFrame,
    postura: Postura,
    adelante: Boolean,
  ): Miembro? {
    // lado +1 puts the front limbs right of center and −1 puts the back limbs left of it, before
    // any mirroring.
    val lado = if (adelante) 1f else -1f
    val caderaY = bodyBottom - u * 2f
    // The shoulder is 0.47 widths out and 80% of the way down the trunk; the hip is 0.2 widths out
    // and 2 units above the bottom. draw passes the trunk width bodyH here.
    val hombro = Punto(cx + 0.94f * lado * bodyW * 0.5f, bodyTop + (bodyBottom - bodyTop) * 0.8f)
    val cadera = Punto(cx + lado * 0.4f * bodyW * 0.5f, caderaY)
    val angulosBrazo = if (adelante) postura.brazoAdelante else postura.brazoAtras
    val angulosPierna = if (adelante) postura.piernaAdelante else postura.piernaAtras
    // Arm segments are 6 and 5 units long, leg segments 7 and 7.
    val brazo = Esqueleto.articular(hombro, angulosBrazo, u * 6f, u * 5f)
    val pierna = Esqueleto.articular(cadera, angulosPierna, u * 7f, u * 7f)

    val shader = bodyPaint.shader
    bodyPaint.shader = null
    // Back limbs are darker than front ones.
    val color = darken(bodyColorFor(frame), if (adelante) 0.14f else 0.3f)
    miembroPaint.color = color
    miembroPaint.strokeWidth = u * 7f
    // The leg is drawn before the arm, so the arm lies over it.
    trazar(canvas, pierna)
    miembroPaint.strokeWidth = 5.5f * u
    trazar(canvas, brazo)
    bodyPaint.color = color
    canvas.drawCircle(pierna.punta.x, pierna.punta.y, u * 5f, bodyPaint)
    // Gloves are a 7-unit fist plus a smaller cuff halfway to the elbow, in darker shades for the
    // back limb.
    if (frame.guantes) {
      guantePaint.color = if (adelante) 0xFFD8322E.toInt() else 0xFFA8251F.toInt()
      canvas.drawCircle(brazo.punta.x, brazo.punta.y, u * 7f, guantePaint)
      guantePaint.color = if (adelante) 0xFF8E1A16.toInt() else 0xFF6E1310.toInt()
      canvas.drawCircle(
        (brazo.punta.x + brazo.medio.x) / 2f,
        (brazo.punta.y + brazo.medio.y) / 2f,
        3.4f * u,
        guantePaint,
      )
    } else {
      canvas.drawCircle(brazo.punta.x, brazo.punta.y, 4f * u, bodyPaint)
    }
    bodyPaint.shader = shader
    return brazo
  }

  private fun trazar(canvas: Canvas, m: Miembro) {
    canvas.drawLine(m.raiz.x, m.raiz.y, m.medio.x, m.medio.y, miembroPaint)
    canvas.drawLine(m.medio.x, m.medio.y, m.punta.x, m.punta.y, miembroPaint)
  }

  /**
   * Packs the geometry Cosmeticos needs. The sixth value is 0.2 × width, the same ratio drawFace
   * uses for its eye gap. The attack flag is true only outside a game during Kicking, Scuffling or
   * Blocking. Callers pass whichever width suits the part: bodyH, the unsquashed trunk height or
   * the head width.
   */
  private fun anclaje(
    frame: SpriteFrame,
    cx: Float,
    cy: Float,
    bodyW: Float,
    u: Float,
    ojosY: Float,
    ojosR: Float,
    altoTorso: Float = 0f,
    pisoY: Float = 0f,
    lienzoW: Float = 0f,
    lienzoH: Float = 0f,
    manoX: Float = 0f,
    manoY: Float = 0f,
    giroDelArma: Float = 0f,
    // Adult body height (62 × 0.66).
    anchoDeAdulta: Float = TRONCO_DE_ADULTA,
  ): Cosmeticos.Anclaje =
    Cosmeticos.Anclaje(
      cx, cy, bodyW, u, ojosY, bodyW * 0.2f, ojosR, 1f,
      frame.deEspaldas, frame.elapsed, frame.tailLag,
      !frame.enUnJuego &&
        (frame.animation == PetAnimation.Kicking ||
          frame.animation == PetAnimation.Scuffling ||
          frame.animation == PetAnimation.Blocking),
      bodyColorFor(frame), altoTorso, pisoY, lienzoW, lienzoH, manoX, manoY, giroDelArma, anchoDeAdulta,
    )

  private fun drawTail(
    canvas: Canvas,
    cx: Float,
    yBody: Float,
    bodyW: Float,
    u: Float,
    frame: SpriteFrame,
  ) {
    // A happy or playing pet wags at 9 rad/s, one swing about every 0.7 s, by 10 units. A sleeping
    // pet wags at 0.6 rad/s by 2 units; otherwise it is 2.2 rad/s by 4 units.
    val happy = frame.mood == PetMood.Happy || frame.animation == PetAnimation.Playing
    val rate =
      when {
        happy -> 9f
        frame.animation == PetAnimation.Sleeping -> 0.6f
        else -> 2.2f
      }
    val amp =
      when {
        happy -> 10f * u
        frame.animation == PetAnimation.Sleeping -> 2f * u
        else -> 4f * u
      }
    val sway = sin(frame.elapsed * rate) * amp
    // tailLag bends the tip by 26 units per unit of lag. The start point is 0.46 of the passed
    // width (draw passes the trunk width) left of center, or the center itself while watching the
    // screen.
    val lag = frame.tailLag * 26f * u
    // Sitting in front of the screen, the tail starts at the center.
    val startX = if (frame.animation == PetAnimation.WatchingScreen) cx else cx - bodyW * 0.46f
    val outline = darken(bodyColorFor(frame), 0.1f)

    val tw = featureScale(frame.growthStage)
    val shader = bodyPaint.shader
    bodyPaint.shader = null
    when (frame.species) {
      PetSpecies.Original,
      PetSpecies.MothCat -> {
        // RasgosHeredados.cola returns true when it drew an inherited tail; the curved stroke
        // below is the fallback.
        val conRasgo = RasgosHeredados.cola(canvas, frame, startX, yBody, u, sway + lag, outline, tw, if (frame.species == PetSpecies.MothCat) 6f * u else 5f * u)
        if (!conRasgo) {
          // Default tail when no inherited trait draws one: a curved stroke.
          path.reset()
          path.moveTo(startX, yBody + u * 4f)
          path.quadTo(startX - 14f * u, yBody - 2f * u + sway + lag, startX - 18f * u, yBody - 12f * u + sway + lag)
          strokePaint.style = Paint.Style.STROKE
          strokePaint.strokeWidth = (if (frame.species == PetSpecies.MothCat) 6f else 5f) * u
          strokePaint.color = outline
          canvas.drawPath(path,strokePaint)
        }
      }
      PetSpecies.CloudPup -> {
        bodyPaint.color = lighten(outline, 0.28f)
        for (i in 0..2) {
          val x = startX - (10f + i * 5f) * u
          val y = yBody - (5f + i * 4f) * u + sway + lag
          // Three puffs, each 5 units farther out, 4 units higher and 1.5 units larger than the
          // last.
          canvas.drawCircle(x,y, (7f + i * 1.5f) * u * tw,bodyPaint)
        }
      }
      PetSpecies.Axolotl -> {
        bodyPaint.color = Color.argb(225, 140, 211, 232)
        path.reset()
        path.moveTo(startX,yBody + 7f * u)
        path.quadTo(startX - 30f * u * tw, yBody + 20f * u + sway + lag, startX - 29f * u * tw, yBody - 13f * u + sway + lag)
        path.quadTo(startX - 10f * u, yBody - 4f * u, startX,yBody + 7f * u)
        path.close()
        canvas.drawPath(path,bodyPaint)
        canvas.drawPath(path,outlinePaint)
      }
    }

    // Inherited traits drawn over the tail.
    RasgosHeredados.rasgos(canvas, frame, Genoma.Capa.Delante, RasgosHeredados.Anclas.deLaCola(startX, yBody, u, sway + lag, frame), outline)
    bodyPaint.shader = shader
    // Puts back the default stroke color.
    strokePaint.color = 0xFF2B2B3A.toInt()
  }

  private fun drawFace(
    canvas: Canvas,
    cx: Float,
    top: Float,
    bottom: Float,
    bodyW: Float,
    u: Float,
    frame: SpriteFrame,
  ) {
    // The eye line (42% down the head) and eye radius match the ones draw computes, so the face
    // anchors line up with the drawn eyes.
    val eyeY = top + (bottom - top) * 0.42f
    val gap = bodyW * 0.2f
    val eyeR = 5.2f * u * frame.growthStage.headRatio
    drawAppearanceMark(canvas, cx, top + 9f * u, u, frame)

    val anclasCara = RasgosHeredados.Anclas.deLaCabeza(cx, top, bottom, bodyW, u, frame)
    RasgosHeredados.rasgos(canvas, frame, Genoma.Capa.Piel, anclasCara, bodyColorFor(frame))
    ObjetosPreciados.piel(canvas, frame.equipado.dibujoDe(frame.equipado.piel), anclasCara, bodyColorFor(frame))

    val asleep = frame.animation == PetAnimation.Sleeping || frame.animation == PetAnimation.Cuddling || frame.mood == PetMood.Sleeping
    // Some animations always close the eyes; others only while the body is tilted (by PetAnimation ordinal).
    val excited =
      when (frame.animation.ordinal) {
        // Cases are ordinal positions, so reordering the PetAnimation entries changes which
        // animations close the eyes here.
        18, 36, 38 -> true
        22, 24, 25 -> abs(frame.rotacion) > 6f
        else -> false
      }
    // A blink counts once it is above 0.5; the preview passes only 0 or 1.
    if (asleep || excited || frame.blink > 0.5f) {
      strokePaint.style = Paint.Style.STROKE
      strokePaint.strokeWidth = 2.2f * u
      drawClosedEye(canvas,cx - gap, eyeY, eyeR)
      drawClosedEye(canvas,cx + gap, eyeY, eyeR)
    } else {
      // Pupils shift toward where he looks.
      val sign = if (frame.animation == PetAnimation.LookingAround) sin(frame.elapsed * 1.6f) else (frame.dx * 2.4f + frame.rotacion / 22f).coerceIn(-1f, 1f)
      // Example: dx 0.1 and rotation 11° give 0.24 + 0.5 = 0.74, shifting both irises 0.37 eye
      // radii to the right. LookingAround sweeps them with a period of about 3.9 s.
      val range = if (frame.animation == PetAnimation.LookingAround) 0.45f else 0.5f
      val irisX = sign * eyeR * range
      canvas.drawCircle(cx - gap,eyeY, eyeR,whitePaint)
      canvas.drawCircle(cx + gap,eyeY, eyeR,whitePaint)
      canvas.drawCircle(cx - gap + irisX,eyeY, eyeR * 0.62f, darkPaint)
      canvas.drawCircle(cx + gap + irisX,eyeY, eyeR * 0.62f, darkPaint)
      canvas.drawCircle(cx - gap + irisX + eyeR * 0.22f,eyeY - eyeR * 0.28f, eyeR * 0.2f,
        whitePaint,
      )
      canvas.drawCircle(cx + gap + irisX + eyeR * 0.22f,eyeY - eyeR * 0.28f, eyeR * 0.2f,
        whitePaint,
      )
      // RasgosHeredados.ojos draws over the default eyes, and only while they are open.
      RasgosHeredados.ojos(canvas, frame, cx, eyeY, gap, eyeR, irisX, bodyColorFor(frame))
    }
    // Angry: brows pointing down toward the center.
    if (frame.mood == PetMood.Angry) {
      strokePaint.style = Paint.Style.STROKE
      strokePaint.strokeWidth = 2.4f * u
      canvas.drawLine(cx - gap - eyeR, eyeY - eyeR * 1.7f, cx - gap + eyeR * 0.6f, eyeY - eyeR * 1.1f,
        strokePaint,
      )
      canvas.drawLine(cx + gap + eyeR, eyeY - eyeR * 1.7f, cx + gap - eyeR * 0.6f, eyeY - eyeR * 1.1f,
        strokePaint,
      )
    }
    // Happy: rosy cheeks under the eyes.
    if (frame.mood == PetMood.Happy) {
      canvas.drawCircle(cx - gap - eyeR * 1.5f,eyeY + eyeR * 1.1f, eyeR * 0.85f,cheekPaint)
      canvas.drawCircle(cx + gap + eyeR * 1.5f,eyeY + eyeR * 1.1f, eyeR * 0.85f,cheekPaint)
    }
    // The mouth sits 2.3 eye radii below the eye line.
    drawMouth(canvas, cx, eyeY + eyeR * 2.3f, u, frame)
    RasgosHeredados.rasgos(canvas, frame, Genoma.Capa.Delante, anclasCara, bodyColorFor(frame))
  }

  private fun drawAppearanceMark(
    canvas: Canvas,
    cx: Float,
    y: Float,
    u: Float,
    frame: SpriteFrame,
  ) {
    val shader = bodyPaint.shader
    bodyPaint.shader = null
    // The forehead mark takes its color from the species and its shape from the variant: a
    // triangle, two dots or a diamond.
    bodyPaint.color = when (frame.species) {
      PetSpecies.Original -> 0x9964BFA8.toInt()
      PetSpecies.CloudPup -> 0xCCFFF4D6.toInt()
      PetSpecies.Axolotl -> 0xCCFF9B91.toInt()
      PetSpecies.MothCat -> 0xCC78BDA8.toInt()
    }
    when (frame.appearanceVariant) {
      PetAppearanceVariant.Masculine -> {
        path.reset()
        path.moveTo(cx, y - 4.5f * u)
        path.lineTo(cx + 4f * u, y + 3.5f * u)
        path.lineTo(cx - 4f * u, y + 3.5f * u)
        path.close()
        canvas.drawPath(path,bodyPaint)
      }
      PetAppearanceVariant.Feminine -> {
        canvas.drawCircle(cx - 4f * u,y, 3.2f * u,bodyPaint)
        canvas.drawCircle(cx + 4f * u,y, 3.2f * u,bodyPaint)
      }
      PetAppearanceVariant.Other -> {
        path.reset()
        path.moveTo(cx, y - 5f * u)
        path.lineTo(cx + 4.5f * u, y)
        path.lineTo(cx, y + 5f * u)
        path.lineTo(cx - 4.5f * u, y)
        path.close()
        canvas.drawPath(path,bodyPaint)
      }
    }
    bodyPaint.shader = shader
  }

  private fun drawClosedEye(
    canvas: Canvas,
    x: Float,
    y: Float,
    r: Float,
  ) {
    // The curve dips 0.85 r at its middle and uses strokePaint as the caller set it up.
    path.reset()
    path.moveTo(x - r, y)
    path.quadTo(x, y + r * 0.85f, x + r, y)
    canvas.drawPath(path,strokePaint)
  }

  /** How far the current animation opens the mouth (keyed by PetAnimation ordinal), or `null`. */
  private fun aberturaSegunAnimacion(frame: SpriteFrame): Float? = when (frame.animation.ordinal) {
    // Cases are ordinal positions, so reordering PetAnimation changes them. Here s spans 1.3 s.
    // The usual mouth stays until s = 0.42, about 0.55 s, then the mouth opens fully and closes
    // exponentially: at s = 0.6 the opening is exp(−1.26) ≈ 0.28.
    25 -> {
      val s = (frame.elapsed / 1.3f).coerceIn(0f, 1f)
      if (s < 0.42f) null
      else exp(-(s - 0.42f) * 7f).coerceIn(0f, 1f)
    }
    // Ranges from 0.3 to 0.6.
    26, 33 ->
      (0.5f + 0.5f * sin(frame.elapsed * 11f)) * 0.3f + 0.3f
    41, 43 -> 0.55f
    22 -> {
      // Opens, holds, then closes.
      val s = (frame.elapsed / 1.9f).coerceIn(0f, 1f)
      // Opens over the first 0.855 s of 1.9 s, holds until 1.18 s, closes over 0.38 s and stays at
      // 0 afterward.
      when {
        s < 0.45f -> s / 0.45f
        s < 0.62f -> 1f
        else -> (1f - (s - 0.62f) / 0.2f).coerceAtLeast(0f)
      }
    }
    // Ranges from 0 to 1; the next case ranges from 0.18 to 0.63.
    9 -> 0.5f + 0.5f * sin(frame.elapsed * 9f)
    16 -> (0.5f + 0.5f * sin(frame.elapsed * 7.5f)) * 0.45f + 0.18f
    else -> null
  }

  /** Speech opening wins over the animation's own mouth. */
  private fun aberturaDeLaBoca(frame: SpriteFrame): Float? {
    val reportada = frame.hablando
    // A speaking value of 0.01 or less counts as silence.
    if (reportada != null && reportada > 0.01f) return reportada
    return aberturaSegunAnimacion(frame)
  }

  private fun drawMouth(
    canvas: Canvas,
    cx: Float,
    y: Float,
    u: Float,
    frame: SpriteFrame,
  ) {
    strokePaint.style = Paint.Style.STROKE
    strokePaint.strokeWidth = 2.2f * u
    val half = 7f * u
    path.reset()
    // An open mouth is a dark oval.
    val abertura = aberturaDeLaBoca(frame)
    // Any non-null opening, even 0, replaces the mood mouth. Example: an opening of 1 at u = 2
    // gives an oval 25.2 px wide, reaching from 5.25 px above the line to 15 px below it.
    if (abertura != null) {
      val ahuecado = abertura * 7.5f * u
      val ancho = half * (0.55f + abertura * 0.35f)
      rect.set(cx - ancho, y - ahuecado * 0.35f, cx + ancho, y + ahuecado)
      canvas.drawOval(rect,darkPaint)
      return
    }
    if (frame.mood == PetMood.Sleeping) {
      path.moveTo(cx - half * 0.6f, y)
      path.quadTo(cx, y + u * 2f, cx + half * 0.6f, y)
      canvas.drawPath(path,strokePaint)
      return
    }
    // Angered: a frown.
    if (frame.mood == PetMood.Angry) {
      path.moveTo(cx - half, y + u * 3f)
      path.quadTo(cx, y - u * 3f, cx + half, y + u * 3f)
      canvas.drawPath(path,strokePaint)
      return
    }
    // Hunger shows a small oval only while wellbeing is at least 35; below that, the wellbeing
    // mouth frowns instead.
    if (frame.mood == PetMood.Hungry && frame.wellbeing >= MALESTAR) {
      rect.set(cx - half * 0.45f, y - 1.5f * u, cx + half * 0.45f, y + 3f * u)
      canvas.drawOval(rect,darkPaint)
      return
    }
    when {
      // Mouth checks run in order: open, sleeping, angry, hungry, then wellbeing. 60 or more
      // smiles, 35 to 59 gives a slight curve and below 35 frowns, so the preview's wellbeing of
      // 75 smiles.
      frame.wellbeing >= CONTENTA -> {
        path.moveTo(cx - half, y - 1f * u)
        path.quadTo(cx, y + 5f * u, cx + half, y - 1f * u)
      }
      frame.wellbeing >= MALESTAR -> {
        path.moveTo(cx - half * 0.7f,y)
        path.quadTo(cx, y + 3f * u, cx + half * 0.7f,y)
      }
      else -> {
        path.moveTo(cx - half, y + u * 3f)
        path.quadTo(cx, y - u * 3f, cx + half, y + u * 3f)
      }
    }
    canvas.drawPath(path,strokePaint)
  }

  /** A thought cloud beside the head showing the icon of the chosen menu option. */
  private fun dibujarElGlobito(
    canvas: Canvas,
    globito: Globito,
    cx: Float,
    bodyTop: Float,
    u: Float,
    elapsed: Float,
  ) {
    // The cloud's center is 24 units left of the head and 8 units above its top; its radius pulses
    // by ±6% with a period of about 2.5 s.
    val bx = cx - 24f * u
    val by = bodyTop - 8f * u
    val r = 11f * u * (1f + 0.06f * sin(2.5f * elapsed))
    // Trailing puffs.
    whitePaint.alpha = 190
    // The trailing puffs sit toward the head and get smaller farther from the cloud.
    canvas.drawCircle(bx + r * 0.85f, by + r * 1.28f, r * 0.16f, whitePaint)
    canvas.drawCircle(bx + r * 0.62f, by + r * 1.02f, r * 0.26f, whitePaint)
    // The cloud.
    whitePaint.alpha = 235
    canvas.drawCircle(bx - r * 0.45f, by + r * 0.12f, r * 0.62f, whitePaint)
    canvas.drawCircle(bx + r * 0.45f, by + r * 0.12f, r * 0.62f, whitePaint)
    canvas.drawCircle(bx, by - r * 0.34f, r * 0.66f, whitePaint)
    canvas.drawCircle(bx, by + r * 0.3f, r * 0.58f, whitePaint)
    // whitePaint is shared with the eyes, so its alpha must return to 255.
    whitePaint.alpha = 255
    // Only root menu items are searched; when none matches, the cloud is drawn empty.
    val item = PetMenu.itemsFor(PetMenuLevel.Root).firstOrNull { it.id == globito.opcionDelMenu } ?: return
    PetMenu.drawIcon(canvas, item, bx, by, r * 0.6f, globitoPaint, path, rect)
  }

  private fun drawSleepZs(canvas: Canvas,cx: Float, top: Float, u: Float, t: Float) {
    for (i in 0..2) {
      // Three z's cycling every 1/0.45 ≈ 2.2 s, drifting 10 units right and 26 up while fading
      // from alpha 200; their sizes are 8, 10.5 and 13 units.
      val p = (t * 0.45f + i * 0.33f) % 1f
      val alpha = (200f * (1f - p)).toInt().coerceIn(0, 255)
      zPaint.alpha = alpha
      zPaint.textSize = (8f + i * 2.5f) * u
      canvas.drawText("z", cx + p * 10f * u, top - p * 26f * u, zPaint)
    }
    zPaint.alpha = 255
  }

  // --- Helpers.
  // Brighten/darken toward white/black by `amount` (clamped 0..1).
  private fun lighten(color: Int, amount: Float): Int = blend(color, Color.WHITE, amount)

  private fun darken(color: Int, amount: Float): Int = blend(color, Color.BLACK, amount)

  // Mixes two colors by `t` (clamped 0..1); the result is opaque.
  private fun blend(
    a: Int,
    b: Int,
    t: Float,
  ): Int {
    // Channels are truncated, and the alpha of both inputs is ignored; for example, t = 0.5
    // between 255 and 0 gives 127.
    val k = t.coerceIn(0f, 1f)
    val r = (Color.red(a) * (1 - k) + Color.red(b) * k).toInt()
    val g = (Color.green(a) * (1 - k) + Color.green(b) * k).toInt()
    val blue = (Color.blue(a) * (1 - k) + Color.blue(b) * k).toInt()
    return Color.rgb(r, g, blue)
  }
}
