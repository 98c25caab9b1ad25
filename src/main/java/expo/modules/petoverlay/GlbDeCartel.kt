/*
 * Builds, entirely in memory, a binary glTF (GLB) holding two meshes: a textured upright rectangle
 * and a flat translucent disc on the floor beneath it. Vertex and index arrays go through Binario,
 * which appends each to one shared BIN buffer and returns the index numbers of its buffer views
 * and accessors. Those numbers are then spliced into the JSON text, so the order of the calls to
 * Binario fixes every reference in the JSON. Finally the JSON and BIN chunks are padded and
 * wrapped in the GLB header.
 */
package expo.modules.petoverlay

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Arma, en código, el GLB del cartel. */
internal object GlbDeCartel {

  /** El alto del cartel en el escenario, en las mismas unidades que la mascota. */
  const val ALTO = 1.5f

  /**
   * Each call starts a fresh Binario, so every returned buffer is built anew and shares nothing
   * with earlier calls.
   */
  fun bytes(): ByteBuffer {
    val binario = Binario()

    // La franja del cartel: un rectángulo de 1 de ancho y ALTO de alto.
    val posiciones = floatArrayOf(
      -0.5f, 0f, 0f,
      0.5f, 0f, 0f,
      0.5f, ALTO, 0f,
      -0.5f, ALTO, 0f,
    )
    // All four normals point along +Z.
    val normales = floatArrayOf(
      0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f,
    )
    // Bottom vertices get v=1 and top vertices v=0, because glTF puts the UV origin at the
    // top-left of the image.
    val uvs = floatArrayOf(
      0f, 1f, 1f, 1f, 1f, 0f, 0f, 0f,
    )
    val indices = intArrayOf(0, 1, 2, 0, 2, 3)

    // Creation order numbers the accessors 0–5, and the later text relies on these numbers. Only
    // the position accessors ask for min/max, which glTF requires for POSITION.
    val accPos = binario.vec(posiciones, "VEC3", minMax = true)
    val accNormal = binario.vec(normales, "VEC3", minMax = false)
    val accUv = binario.vec(uvs, "VEC2", minMax = false)
    val accIndices = binario.indices(indices)

    // La sombra: un disco de radio 1 en el piso, debajo del cartel, con el centro en el vértice 0.
    val lados = 16
    // Holds 18 vertices: the centre at index 0, left at the origin by the zero-filled array, plus
    // 17 rim points.
    val ellipticas = FloatArray((lados + 2) * 3)
    for (i in 0..lados) {
      // The step is 2π/16. i=16 gives 2π, which repeats the point at i=0, (1,0,0), so the ring
      // closes without wrapping indices.
      val a = (i * 2 * PI) / lados
      ellipticas[(i + 1) * 3 + 0] = cos(a).toFloat()
      ellipticas[(i + 1) * 3 + 2] = sin(a).toFloat()
    }
    // Same length as the vertex array, with every normal set to (0,1,0), straight up.
    val normalesSombra = FloatArray((ellipticas.size / 3) * 3)
    for (i in 0 until ellipticas.size / 3) normalesSombra[i * 3 + 1] = 1f
    // 16 fan triangles (0, i+2, i+1) use vertices 1..17. For example, i=0 gives (0,2,1).
    val indicesSombra = IntArray(lados * 3)
    for (i in 0 until lados) {
      indicesSombra[i * 3 + 0] = 0
      indicesSombra[i * 3 + 1] = i + 2
      indicesSombra[i * 3 + 2] = i + 1
    }

    val accEllipticas = binario.vec(ellipticas, "VEC3", minMax = true)
    val accNormalSombra = binario.vec(normalesSombra, "VEC3", minMax = false)
    val accIndicesSombra = binario.indices(indicesSombra)

    // Written last, so the image is buffer view 6. It gets no target because it is not vertex
    // data.
    val textura = binario.vista(PNG_BLANCO, destino = null) // la textura del cartel

    val json = """{"asset":{"version":"2.0","generator":"GlbDeCartel"},"scene":0,"scenes":[{"nodes":[0,1]}],
"nodes":[{"name":"cartel","mesh":0},{"name":"sombra","mesh":1}],
"meshes":[{"name":"cartel","primitives":[{"attributes":{"POSITION":$accPos,"NORMAL":$accNormal,"TEXCOORD_0":$accUv},"indices":$accIndices,"material":0}]},
{"name":"sombra","primitives":[{"attributes":{"POSITION":$accEllipticas,"NORMAL":$accNormalSombra},"indices":$accIndicesSombra,"material":1}]}],
"materials":[{"name":"cartel","pbrMetallicRoughness":{"baseColorTexture":{"index":0},"metallicFactor":0,"roughnessFactor":1},"alphaMode":"BLEND","doubleSided":true,"extensions":{"KHR_materials_unlit":{}}},
{"name":"sombra","pbrMetallicRoughness":{"baseColorFactor":[0,0,0,0.35],"metallicFactor":0,"roughnessFactor":1},"alphaMode":"BLEND","doubleSided":true,"extensions":{"KHR_materials_unlit":{}}}],
"extensionsUsed":["KHR_materials_unlit"],
"textures":[{"source":0,"sampler":0}],"samplers":[{"magFilter":9729,"minFilter":9729,"wrapS":33071,"wrapT":33071}],
"images":[{"bufferView":$textura,"mimeType":"image/png"}],
"accessors":[${binario.accesores.joinToString(",")}],"bufferViews":[${binario.vistas.joinToString(",")}],
"buffers":[{"byteLength":${binario.bytes.size()}}]}""".replace("\n", "")

    // The BIN buffer length in the JSON is read only after every write to Binario has finished.
    var jsonBytes = json.toByteArray(Charsets.UTF_8)
    while (jsonBytes.size % 4 != 0) jsonBytes += ' '.code.toByte() // el chunk JSON rellena con espacios
    var bin = binario.bytes.toByteArray()
    while (bin.size % 4 != 0) bin += 0.toByte()
    // 12 bytes of file header, plus an 8-byte header (length and type) for each of the two chunks.
    val total = 12 + 8 + jsonBytes.size + 8 + bin.size

    val out = ByteBuffer.allocateDirect(total).order(ByteOrder.LITTLE_ENDIAN)
    out.putInt(0x46546C67) // "glTF"
    out.putInt(2)
    out.putInt(total)
    out.putInt(jsonBytes.size)
    out.putInt(0x4E4F534A) // "JSON"
    out.put(jsonBytes)
    out.putInt(bin.size)
    out.putInt(0x004E4942) // "BIN\0"
    out.put(bin)
    // Sets the position back to 0 and the limit to total, so a reader consumes the whole GLB from
    // its start.
    out.flip()
    return out
  }

  /** La textura del cartel: una PNG de 2×2 píxeles. */
  private val PNG_BLANCO: ByteArray = intArrayOf(
    0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0x00, 0x00, 0x00, 0x0D, 0x49, 0x48, 0x44, 0x52,
    0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x02, 0x08, 0x06, 0x00, 0x00, 0x00, 0x72, 0xB6, 0x0D,
    0x24, 0x00, 0x00, 0x00, 0x0E, 0x49, 0x44, 0x41, 0x54, 0x78, 0x9C, 0x63, 0xF8, 0x0F, 0x05, 0x0C,
    0x30, 0x06, 0x00, 0x8F, 0x82, 0x0F, 0xF1, 0x3C, 0xA5, 0x56, 0x51, 0x00, 0x00, 0x00, 0x00, 0x49,
    0x45, 0x4E, 0x44, 0xAE, 0x42, 0x60, 0x82,
  ).map { it.toByte() }.toByteArray()

  /**
   * Un mínimo armador del chunk BIN de un GLB. Cada [vista] es un pedazo de bytes alineado a 4,
   * y cada accesor describe cómo leer una vista.
   */
  private class Binario {
    val bytes = ByteArrayOutputStream()
    val vistas = ArrayList<String>()
    val accesores = ArrayList<String>()

    // Pads with zeros so that every view offset is a multiple of 4, which the 4-byte floats and
    // indices need.
    private fun alinear() { while (bytes.size() % 4 != 0) bytes.write(0) }

    fun vista(datos: ByteArray, destino: Int?): Int {
      alinear()
      val offset = bytes.size()
      bytes.write(datos)
      vistas.add("""{"buffer":0,"byteOffset":$offset,"byteLength":${datos.size}${if (destino == null) "" else ",\"target\":$destino"}}""")
      return vistas.size - 1
    }

    // Any tipo other than "VEC3" is treated as two components. count is valores.size / n, so the
    // 12 position floats give 4.
    fun vec(valores: FloatArray, tipo: String, minMax: Boolean): Int {
      val n = if (tipo == "VEC3") 3 else 2
      val buffer = ByteBuffer.allocate(valores.size * 4).order(ByteOrder.LITTLE_ENDIAN)
      for (v in valores) buffer.putFloat(v)
      val vista = vista(buffer.array(), destino = 34962) // ARRAY_BUFFER
      // Per-component extremes. For the rectangle this gives min [-0.5,0,0] and max [0.5,1.5,0].
      val limites = if (minMax) {
        val min = FloatArray(n) { Float.MAX_VALUE }
        val max = FloatArray(n) { -Float.MAX_VALUE }
        for (i in valores.indices) {
          val k = i % n
          if (valores[i] < min[k]) min[k] = valores[i]
          if (valores[i] > max[k]) max[k] = valores[i]
        }
        ""","min":[${min.joinToString(",")}],"max":[${max.joinToString(",")}]"""
      } else ""
      accesores.add("""{"bufferView":$vista,"componentType":5126,"count":${valores.size / n},"type":"$tipo"$limites}""")
      return accesores.size - 1
    }

    // Indices are stored as 32-bit little-endian integers. The rectangle's 6 indices give count 6.
    fun indices(valores: IntArray): Int {
      val buffer = ByteBuffer.allocate(valores.size * 4).order(ByteOrder.LITTLE_ENDIAN)
      for (v in valores) buffer.putInt(v)
      val vista = vista(buffer.array(), destino = 34963) // ELEMENT_ARRAY_BUFFER
      accesores.add("""{"bufferView":$vista,"componentType":5125,"count":${valores.size},"type":"SCALAR"}""")
      return accesores.size - 1
    }
  }
}
