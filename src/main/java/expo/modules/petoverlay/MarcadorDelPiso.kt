/*
 * Builds the three text lines of a floor scoreboard for padel, football, volleyball or a race, and
 * places the board beside a court. `matriz` produces a 16-float transform that lays the board flat
 * at ground height, turned toward the camera and sized by the constants.
 */
package expo.modules.petoverlay

object MarcadorDelPiso {

    /**
     * ANCHO and FONDO scale the board's sideways and facing axes in `matriz`, ALTURA lifts it off
     * the floor, and SEPARACION is the gap from the court edge.
     */
    const val ANCHO = 1.6f
    const val FONDO = 0.9f
    const val ALTURA = 0.03f
    const val SEPARACION = 1f

    data class Texto(val puntos: String, val juegos: String, val nota: String)

    /**
     * A winner replaces the score line, with team A called the blues and any other team the reds.
     * Otherwise the points come from `TanteoDePadel.puntos` and the note shows golden point or the
     * games target.
     */
    fun texto(
        tanteo: Tanteo,
        juegosParaGanar: Int,
        deOro: Boolean,
        ganador: PartidoDePadel.Equipo? = null,
    ): Texto {
        val juegos = "juegos ${tanteo.juegosA} – ${tanteo.juegosB}"
        if (ganador != null) {
            val quien = if (ganador == PartidoDePadel.Equipo.A) "¡ganan los azules!" else "¡ganan los rojos!"
            return Texto(quien, juegos, "final")
        }
        return Texto(
            puntos = TanteoDePadel.puntos(tanteo),
            juegos = juegos,
            nota = if (deOro) "punto de oro" else "a $juegosParaGanar juegos",
        )
    }

    /**
     * Once there is a winner, the goal count moves to the second line.
     */
    fun textoDeFutbol(goles: Pair<Int, Int>, golesParaGanar: Int, ganador: PartidoDePadel.Equipo? = null): Texto {
        if (ganador != null) {
            val quien = if (ganador == PartidoDePadel.Equipo.A) "¡ganan los azules!" else "¡ganan los rojos!"
            return Texto(quien, "goles ${goles.first} – ${goles.second}", "final")
        }
        return Texto(
            puntos = "${goles.first} – ${goles.second}",
            juegos = "goles",
            nota = "a $golesParaGanar goles",
        )
    }

    fun textoDeVoley(puntos: Pair<Int, Int>, puntosParaGanar: Int, ganador: PartidoDePadel.Equipo? = null): Texto {
        if (ganador != null) {
            val quien = if (ganador == PartidoDePadel.Equipo.A) "¡ganan los azules!" else "¡ganan los rojos!"
            return Texto(quien, "set ${puntos.first} – ${puntos.second}", "final")
        }
        return Texto(
            puntos = "${puntos.first} – ${puntos.second}",
            juegos = "set",
            nota = "a $puntosParaGanar, por dos",
        )
    }

    fun textoDeCarrera(puesto: Int, corredoras: Int, vuelta: Int, vueltas: Int, terminada: Boolean): Texto {
        // Checked in order: finished first, finished elsewhere, still running. Example: 3rd of 5
        // on lap 2 of 3 gives "va 3°", "de 5", "vuelta 2 de 3".
        if (terminada && puesto == 1) {
            return Texto("¡ganó la tuya!", "de $corredoras", "carrera")
        }
        if (terminada) {
            return Texto("llegó ${puesto}°", "de $corredoras", "la tuya")
        }
        return Texto("va ${puesto}°", "de $corredoras", "vuelta $vuelta de $vueltas")
    }

    /**
     * Centred on x and pushed SEPARACION past the court's half-width on negative z. Example: ancho
     * 10 gives z = −6.
     */
    fun dondeEnLaCancha(cancha: Parque.Cancha): Pair<Float, Float> =
        Pair(0f, -(cancha.ancho / 2f + SEPARACION))

    /**
     * Column-major 4×4 matrix. Column 0 is the side vector (−hz, 0, hx)·ANCHO, column 1 the
     * heading·FONDO, column 2 world up, and 12–14 the translation. All 16 entries are written, so
     * a passed array is fully overwritten.
     */
    fun matriz(cx: Float, cz: Float, camX: Float, camZ: Float, destino: FloatArray = FloatArray(16)): FloatArray {
        val dx = cx - camX
        val dz = cz - camZ
        val len = kotlin.math.sqrt((dx * dx + dz * dz).toDouble()).toFloat()
        var hx: Float
        var hz: Float
        // With the camera directly over the centre there is no direction, so the board falls back
        // to heading (0, −1).
        if (len < 0.0001f) {
            hx = 0f; hz = -1f
        } else {
            hx = dx / len; hz = dz / len
        }
        val vx = -hz

        destino[0] = vx * ANCHO; destino[1] = 0f; destino[2] = hx * ANCHO; destino[3] = 0f
        destino[4] = hx * FONDO; destino[5] = 0f; destino[6] = hz * FONDO; destino[7] = 0f
        destino[8] = 0f; destino[9] = 1f; destino[10] = 0f; destino[11] = 0f
        // The origin is moved back half of FONDO along the heading. Example: camera at the origin
        // and board at (0, −6) give h = (0, −1) and translation z = −5.55.
        destino[12] = cx - hx * FONDO / 2f
        destino[13] = ALTURA
        destino[14] = cz - hz * FONDO / 2f
        destino[15] = 1f
        return destino
    }
}
