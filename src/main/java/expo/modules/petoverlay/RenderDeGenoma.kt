package expo.modules.petoverlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.util.Base64
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.io.ByteArrayOutputStream
import java.util.concurrent.FutureTask

/**
 * La mascota con su ADN, dibujada fuera de pantalla y devuelta como PNG
 * para JavaScript.
 */
object RenderDeGenoma {

  /** Lo que pide JavaScript: el aspecto de la mascota, como en PetPreviewView, y el lado en px. */
  class Pedido : Record {
    @Field val species: String = ""
    @Field val variant: String = ""
    @Field val stage: String = ""
    @Field val color: Int = 0
    @Field val pelo: String? = null
    @Field val equipment: String? = null
    /** El ADN en JSON, como `Genoma.deJson` lo lee. */
    @Field val genoma: String? = null
    /** Cuánto se ve el ADN (0..1); sin valor, entero. */
    @Field val intensidad: Double = 1.0
    /** Lado del PNG cuadrado, en px. */
    @Field val size: Int = 256
  }

  /** El PNG del pedido como URI `data:image/png;base64,…`. */
  fun png(pedido: Pedido): String {
    // As in PetPreviewView, names that do not match exactly fall back to the defaults.
    val frame = SpriteFrame(
      species = runCatching { PetSpecies.valueOf(pedido.species) }.getOrDefault(PetSpecies.Original),
      appearanceVariant = runCatching { PetAppearanceVariant.valueOf(pedido.variant) }
        .getOrDefault(PetAppearanceVariant.Other),
      growthStage = runCatching { PetGrowthStage.valueOf(pedido.stage) }.getOrDefault(PetGrowthStage.Adult),
      colorPrincipal = pedido.color,
      pelo = pedido.pelo?.ifBlank { null },
      equipado = Equipado.deTexto(pedido.equipment),
      // An unreadable genome gives null, and she is drawn without one.
      genoma = Genoma.deJson(pedido.genoma),
      intensidadDelAdn = pedido.intensidad.toFloat().coerceIn(0f, 1f),
    )
    val lado = pedido.size.coerceAtLeast(1)
    return aPng(lado, lado) { c ->
      // Centred on the middle of the still silhouette, in the sprite's own scale.
      val escala = lado / CAJA_DEL_PROBADOR
      val eje = ejeVerticalDe(frame)
      c.translate(0f, lado / 2f - (lado - eje.medioDeLaSilueta * escala))
      PetSprite().draw(c, lado, lado, frame, CAJA_DEL_PROBADOR)
    }
  }

  /**
   * Dibuja en un bitmap transparente y lo devuelve como PNG en base64. Los
   * pinceles del sprite y de las figuras son compartidos, así que se dibuja en
   * el hilo principal, como las vistas.
   */
  internal fun aPng(ancho: Int, alto: Int, dibujar: (Canvas) -> Unit): String {
    val tarea = FutureTask {
      val bmp = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888)
      dibujar(Canvas(bmp))
      val bytes = ByteArrayOutputStream().use { s ->
        bmp.compress(Bitmap.CompressFormat.PNG, 100, s)
        s.toByteArray()
      }
      bmp.recycle()
      "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
    if (Looper.myLooper() == Looper.getMainLooper()) tarea.run()
    else Handler(Looper.getMainLooper()).post(tarea)
    return tarea.get()
  }
}
