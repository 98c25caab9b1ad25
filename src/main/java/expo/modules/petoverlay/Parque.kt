package expo.modules.petoverlay

import org.json.JSONObject
import kotlin.math.atan2
import kotlin.math.sqrt

// El parque: entrada, camino, lugares, canchas y luces. Todo se carga desde JSON.

object Parque {

    data class Punto(val x: Float, val z: Float)

    /** Una posición sobre el camino, con el rumbo del tramo en que cae. */
    data class Paso(val punto: Punto, val rumboX: Float, val rumboZ: Float)

    // Orientación del muñeco respecto a la cámara.
    enum class Cara { Frente, Espalda }
    data class Vista(val cara: Cara, val miraDerecha: Boolean)

    // Un punto de interés, con `mira`: el rumbo que conviene tener al estar ahí.
    data class Lugar(val punto: Punto, val mira: Float)

    // Cancha orientada y medida, con sus valores por defecto.
    data class Cancha(
        val nombre: String,
        val jugadores: List<Punto>,
        val pelota: String,
        val alto: Float,
        val centro: Punto = Punto(0f, 0f),
        val giro: Float = 0f,
        val largo: Float = 6f,
        val ancho: Float = 3.5f,
        val radioPelota: Float = 0.2f,
        val altoDePared: Float = 0f,  // 0 = sin paredes
    ) {
        // Rebote del piso según el deporte.
        val rebotePiso: Float get() = when (nombre) {
            "futbol" -> 0.45f
            "voley" -> 0.25f
            "padel" -> 0.78f
            else -> 0.50f
        }

        // Fútbol: la pelota se desliza y para pronto; el resto frena más.
        val rozamiento: Float get() = if (nombre == "futbol") 0.6f else 1.6f

        // La cancha que entiende la física: medio largo y medio ancho.
        fun paraLaFisica(): Fisica.Cancha =
            Fisica.Cancha(centro.x, centro.z, largo / 2f, ancho / 2f, giro,
                rebotePiso, rozamiento, altoDePared)
    }

    class Plano(
        val entrada: Punto,
        val camino: List<Punto>,
        val lugares: Map<String, Lugar>,
        val radio: Float,
        val canchas: List<Cancha> = emptyList(),
        val faroles: List<Punto> = emptyList(),
        val reflectores: List<Triple<Float, Float, Float>> = emptyList(),
    ) {
        // Geometría cacheada: la longitud de cada tramo se calcula una sola vez.
        private val tramos: FloatArray =
            FloatArray(camino.size) { i -> Parque.distancia(camino[i], camino[(i + 1) % camino.size]) }
        val largo: Float = tramos.sum()

        /**
         * Expects a non-empty camino. The rumbo is the unit direction of the tramo holding the
         * point.
         */
        fun posicionEn(distancia: Float): Paso {
            // Wraps any distance onto the loop. With a unit square camino (0,0),(1,0),(1,1),(0,1),
            // largo is 4: 5 becomes 1 and lands on (1,0); -1 becomes 3 and lands on (0,1).
            var resto = distancia % largo
            if (resto < 0f) resto += largo
            var i = 0
            // Stops at the last tramo, so any float leftover beyond it stays on the closing tramo
            // instead of indexing past the end.
            while (i < tramos.size - 1 && resto > tramos[i]) { resto -= tramos[i]; i++ }
            val a = camino[i]
            val b = camino[(i + 1) % camino.size]
            // A zero-length tramo (repeated point) would divide by zero; with 1 as divisor the
            // rumbo is (0,0) and the position is the point itself.
            val tramo = if (tramos[i] > 0f) tramos[i] else 1f
            val t = (resto / tramo).coerceIn(0f, 1f)
            return Paso(
                Punto(a.x + (b.x - a.x) * t, a.z + (b.z - a.z) * t),
                (b.x - a.x) / tramo,
                (b.z - a.z) / tramo,
            )
        }
    }

    /**
     * Carga el parque desde JSON.
     * Formato: entrada [x,z], camino [[x,z],...], lugares { nombre: {x,z,mira} }, radio,
     * y opcionales canchas, faroles [[x,z],...] y reflectores [[a,b,c],...].
     */
    fun deJson(texto: String): Plano {
        // Missing required keys (entrada, camino, lugares, radio) throw JSONException.
        val o = JSONObject(texto)

        val entradaArr = o.getJSONArray("entrada")
        val entrada = Punto(entradaArr.getDouble(0).toFloat(), entradaArr.getDouble(1).toFloat())

        val caminoArr = o.getJSONArray("camino")
        val camino = ArrayList<Punto>(caminoArr.length())
        for (i in 0 until caminoArr.length()) {
            val par = caminoArr.getJSONArray(i)
            camino.add(Punto(par.getDouble(0).toFloat(), par.getDouble(1).toFloat()))
        }

        val lugaresObj = o.getJSONObject("lugares")
        val lugares = mutableMapOf<String, Lugar>()
        for (nombre in lugaresObj.keys().asSequence()) {
            val lo = lugaresObj.getJSONObject(nombre)
            lugares[nombre] = Lugar(
                Punto(lo.getDouble("x").toFloat(), lo.getDouble("z").toFloat()),
                lo.getDouble("mira").toFloat(),
            )
        }

        // Without canchas, faroles or reflectores the park loads with empty lists.
        val canchasObj = o.optJSONObject("canchas")
        val canchas = if (canchasObj != null) {
            canchasObj.keys().asSequence().map { nombre ->
                val co = canchasObj.getJSONObject(nombre)
                val jArr = co.getJSONArray("jugadores")
                val jugadores = ArrayList<Punto>(jArr.length())
                for (i in 0 until jArr.length()) {
                    val par = jArr.getJSONArray(i)
                    jugadores.add(Punto(par.getDouble(0).toFloat(), par.getDouble(1).toFloat()))
                }
                Cancha(
                    nombre, jugadores, co.getString("pelota"), co.getDouble("alto").toFloat(),
                    co.optJSONArray("centro")?.let { Punto(it.getDouble(0).toFloat(), it.getDouble(1).toFloat()) }
                        ?: Punto(0f, 0f),
                    co.optDouble("giro", 0.0).toFloat(),
                    co.optDouble("largo", 6.0).toFloat(),
                    co.optDouble("ancho", 3.5).toFloat(),
                    co.optDouble("radioPelota", 0.2).toFloat(),
                    co.optDouble("altoDePared", 0.0).toFloat(),
                )
            }.toList()
        } else emptyList()

        val faros = o.optJSONArray("faroles")?.let { arr ->
            (0 until arr.length()).map { i ->
                val p = arr.getJSONArray(i)
                Punto(p.getDouble(0).toFloat(), p.getDouble(1).toFloat())
            }
        } ?: emptyList()

        val reflectores = o.optJSONArray("reflectores")?.let { arr ->
            (0 until arr.length()).map { i ->
                val t = arr.getJSONArray(i)
                Triple(t.getDouble(0).toFloat(), t.getDouble(1).toFloat(), t.getDouble(2).toFloat())
            }
        } ?: emptyList()

        return Plano(entrada, camino, lugares, o.getDouble("radio").toFloat(), canchas, faros, reflectores)
    }

    fun distancia(a: Punto, b: Punto): Float = sqrt((b.x - a.x) * (b.x - a.x) + (b.z - a.z) * (b.z - a.z))

    /**
     * Frente o espalda según si el rumbo se aleja de la cámara, y si el
     * muñeco mira a la derecha en pantalla.
     */
    fun comoSeVe(
        rumboX: Float, rumboZ: Float,
        x: Float, z: Float,
        camX: Float, camZ: Float,
    ): Vista {
        val hx = x - camX
        val hz = z - camZ
        // If the muñeco stands on the camera, use 1 to avoid NaN. The dot products then use the
        // raw zero offset, and the result is Frente facing left.
        val m = sqrt(hx * hx + hz * hz).let { if (it > 1e-6f) it else 1f }
        // Dot product with the unit vector from the camera to the muñeco: positive means it walks
        // away, so its back shows.
        val dentro = rumboX * (hx / m) + rumboZ * (hz / m)
        // Dot product with that vector turned 90°, which tells on which side of the camera's line
        // of sight the rumbo points.
        val flanco = rumboX * (-hz / m) + rumboZ * (hx / m)
        return Vista(if (dentro > 0f) Cara.Espalda else Cara.Frente, flanco > 0f)
    }

    /** Giro en radianes (rotación Y) para que un cartel plano "mire" hacia el punto cam. */
    fun giroDelCartel(x: Float, z: Float, camX: Float, camZ: Float): Float =
        atan2(camX - x, camZ - z)

    /** Giro en radianes según la dirección (centroX, centroZ). */
    fun giroParaMirarDesdeAfuera(centroX: Float, centroZ: Float): Float =
        atan2(centroX, centroZ)
}
