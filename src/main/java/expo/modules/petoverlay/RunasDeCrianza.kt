package expo.modules.petoverlay

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

/**
 * Las runas de crianza: huellas que la crianza deja en el lomo y en la cara. Cuanto más alto el
 * nivel, más runas; su tinta depende de la especie.
 */
object RunasDeCrianza {
    /**
     * Huellas acumuladas, de ninguna a la más honda. El ordinal es la cantidad de runas del lomo y
     * de rayas por mejilla, así que el orden importa.
     */
    enum class Nivel {
        Limpia,
        Leve,
        Marcada,
        Profunda;

        companion object {
            /** Nombre sin distinguir mayúsculas, como lo mandan JS y el backend; null o desconocido da Limpia. */
            fun fromJs(value: String?): Nivel =
                entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: Limpia
        }
    }

    private const val TINTA_ORIGINAL = 0xFF2F6F62.toInt()
    private const val TINTA_NUBE = 0xFF6A5AA8.toInt()
    private const val TINTA_AJOLOTE = 0xFFB0426A.toInt()
    private const val TINTA_POLILLA = 0xFF8A6420.toInt()

    /** Halo claro que solo lleva el nivel Profunda. */
    private const val BRILLO = 0x66FFF3C4

    /**
     * Shared by both methods, so each one sets style, color and width itself rather than relying on
     * what the previous call left.
     */
    private val pincel by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }
    private val camino by lazy { Path() }

    /** Each ink is darker than the body color of its species, so the runes show on any mood tint. */
    private fun tintaDe(species: PetSpecies): Int = when (species) {
        PetSpecies.Original -> TINTA_ORIGINAL
        PetSpecies.CloudPup -> TINTA_NUBE
        PetSpecies.Axolotl -> TINTA_AJOLOTE
        PetSpecies.MothCat -> TINTA_POLILLA
    }

    fun enElLomo(
        canvas: Canvas,
        nivel: Nivel,
        species: PetSpecies,
        cx: Float,
        torsoTop: Float,
        hipY: Float,
        ancho: Float,
        deEspaldas: Boolean,
    ) {
        // The back only shows from behind; from the front the torso shows the belly. A zero or
        // inverted torso is skipped, as in MarcasDeEtapa.panal.
        if (nivel == Nivel.Limpia || !deEspaldas) return
        val h = hipY - torsoTop
        if (h <= 0f || ancho <= 0f) return

        val n = nivel.ordinal
        // The runes run down the spine between 22% and 78% of the torso, one per slot. Each is at
        // most 14% of the width tall and never taller than 70% of its slot, so they do not touch.
        val tramo = h * 0.56f / n
        val alto = minOf(ancho * 0.14f, tramo * 0.7f)
        val grosor = alto * 0.22f

        pincel.style = Paint.Style.STROKE
        pincel.strokeCap = Paint.Cap.ROUND
        pincel.strokeJoin = Paint.Join.ROUND
        for (i in 0 until n) {
            runa(i, cx, torsoTop + h * 0.22f + tramo * (i + 0.5f), alto)
            // Profunda: a wide pale stroke under the rune makes it glow.
            if (nivel == Nivel.Profunda) {
                pincel.color = BRILLO
                pincel.strokeWidth = grosor * 3f
                canvas.drawPath(camino, pincel)
            }
            pincel.color = tintaDe(species)
            pincel.strokeWidth = grosor
            canvas.drawPath(camino, pincel)
        }
    }

    /**
     * Leaves in camino one rune of height alto centred on (x, y); the shape cycles with the index:
     * a stem with two branches, a stem with raised arms, and a diamond.
     */
    private fun runa(i: Int, x: Float, y: Float, alto: Float) {
        camino.reset()
        when (i % 3) {
            0 -> {
                camino.moveTo(x - alto * 0.18f, y + alto * 0.5f)
                camino.lineTo(x - alto * 0.18f, y - alto * 0.5f)
                camino.moveTo(x - alto * 0.18f, y - alto * 0.2f)
                camino.lineTo(x + alto * 0.22f, y - alto * 0.45f)
                camino.moveTo(x - alto * 0.18f, y + alto * 0.08f)
                camino.lineTo(x + alto * 0.22f, y - alto * 0.17f)
            }
            1 -> {
                camino.moveTo(x, y + alto * 0.5f)
                camino.lineTo(x, y - alto * 0.5f)
                camino.moveTo(x - alto * 0.32f, y - alto * 0.45f)
                camino.lineTo(x, y - alto * 0.05f)
                camino.lineTo(x + alto * 0.32f, y - alto * 0.45f)
            }
            else -> {
                camino.moveTo(x, y - alto * 0.5f)
                camino.lineTo(x + alto * 0.3f, y)
                camino.lineTo(x, y + alto * 0.5f)
                camino.lineTo(x - alto * 0.3f, y)
                camino.close()
            }
        }
    }

    fun enLaCara(canvas: Canvas, nivel: Nivel, species: PetSpecies, aCara: Cosmeticos.Anclaje) {
        // Skipped when facing away, like MarcasDeEtapa.granitos, since the stripes are placed from
        // the eye positions.
        if (nivel == Nivel.Limpia || aCara.deEspaldas) return
        val n = nivel.ordinal
        val largo = aCara.ojosR * 1.1f
        val grosor = aCara.ojosR * 0.24f
        // One short stripe per level on each outer cheek, stacked downward from just under the eye
        // line and slanting down toward the outside.
        val x = aCara.ojosDx + aCara.ojosR * 1.6f
        val y0 = aCara.ojosY + aCara.ojosR * 0.4f
        val paso = aCara.ojosR * 0.55f

        pincel.style = Paint.Style.STROKE
        pincel.strokeCap = Paint.Cap.ROUND
        for (lado in intArrayOf(-1, 1)) {
            for (k in 0 until n) {
                val y = y0 + paso * k
                val x1 = aCara.cx + lado * (x - largo * 0.5f)
                val x2 = aCara.cx + lado * (x + largo * 0.5f)
                if (nivel == Nivel.Profunda) {
                    pincel.color = BRILLO
                    pincel.strokeWidth = grosor * 3f
                    canvas.drawLine(x1, y, x2, y + largo * 0.25f, pincel)
                }
                pincel.color = tintaDe(species)
                pincel.strokeWidth = grosor
                canvas.drawLine(x1, y, x2, y + largo * 0.25f, pincel)
            }
        }
    }
}
