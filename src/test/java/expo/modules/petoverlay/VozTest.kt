package expo.modules.petoverlay

import android.media.AudioTrack
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowChoreographer

/** Guarda cada frase o sonido que la app escribe en un AudioTrack (ShadowAudioTrack sólo ve los bytes). */
@Implements(AudioTrack::class)
class VozGrabada : ShadowAudioTrack() {
  @Implementation
  protected fun native_write_short(datos: ShortArray, desde: Int, cuantas: Int, formato: Int, bloquea: Boolean): Int {
    frases += datos.copyOfRange(desde, desde + cuantas)
    return cuantas
  }

  companion object {
    val frases: MutableList<ShortArray> = java.util.Collections.synchronizedList(mutableListOf())
  }
}

/**
 * Deja el bus como lo encuentra un proceso nuevo: el servicio detenido recibe su onDestroy, como
 * lo haría Android después de stopSelf (si no, el start() de la prueba siguiente lo reusaría sin
 * onCreate), y la semilla de voz se borra a mano porque su setter no la deja volver a cero.
 */
internal fun busComoNuevo() {
  OverlayBus.service?.onDestroy()
  OverlayBus.service = null
  OverlayBus::class.java.getDeclaredField("lastState").apply { isAccessible = true }.set(OverlayBus, PetVisualState())
  OverlayBus.lastRelativeX = null
  OverlayBus.lastRelativeY = null
  OverlayBus.sonido = true
  OverlayBus.tacto = true
  OverlayBus.sonidoDeLaApp = true
  OverlayBus.parlanchina = false
  OverlayBus.appAlFrente = false
  OverlayBus.velocidad = 1f
  OverlayBus.practica = null
  OverlayBus.ultimoAlientoMs = Long.MIN_VALUE / 2
}

/** La voz de la mascota: sílabas, frase, PCM de 16 bits en un AudioTrack, y cuándo calla. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VozGrabada::class])
class VozTest {
  private val a = Anfitrion()
  private val dedo = Dedo(a)

  @Before fun antes() {
    // Lo que dejó la clase anterior (la mascota donde quedó, su estado) no cuenta.
    busComoNuevo()
    ShadowChoreographer.setPaused(true)
    VozGrabada.frases.clear()
  }

  @After fun despues() {
    a.apagar()
    busComoNuevo()
  }

  private fun prenderConVoz(semilla: Int) {
    a.prender()
    a.call("applyState", mapOf("voiceSeed" to semilla))
    // El reloj de prueba arranca en cero: pasa la pausa de la voz desde el arranque.
    a.pasar(1_500)
  }

  @Test fun cadaIntencionSuenaComoPcmEnUnAudioTrack() {
    prenderConVoz(7)
    dedo.toca(0.5f, 0.5f)

    val esperada = Sintetizador.aPcm16(Sintetizador.frase(LaVoz.de(7)!!, Lenguaje.decir(Intencion.Saludo), 7L))
    assertEquals(1, VozGrabada.frases.size)
    assertArrayEquals(esperada, VozGrabada.frases.single())
    assertTrue(esperada.any { Math.abs(it.toInt()) > 8_000 })
  }

  @Test fun callaComoDicenElSonidoLaParlanchinaYElSonidoDeLaApp() {
    prenderConVoz(7)
    // Fuera de la app, con el sonido apagado, no contesta al toque.
    a.call("setSonido", false)
    dedo.toca(0.5f, 0.5f)
    a.pasar(1_500)
    assertEquals(0, VozGrabada.frases.size)

    // Dentro de la app sólo manda el sonido de la app.
    a.host.onActivityEntersForeground()
    a.call("setSonidoDeLaApp", false)
    dedo.toca(0.5f, 0.5f)
    a.pasar(1_500)
    assertEquals(0, VozGrabada.frases.size)
    a.call("setSonidoDeLaApp", true)
    dedo.toca(0.5f, 0.5f)
    assertEquals(1, VozGrabada.frases.size)

    // Afuera, lo que hace por su cuenta sólo suena si es parlanchina.
    a.host.onActivityEntersBackground()
    a.call("setSonido", true)
    a.pasar(60_000)
    assertEquals(1, VozGrabada.frases.size)
    a.call("setParlanchina", true)
    a.pasar(120_000)
    assertTrue(VozGrabada.frases.size > 1)
  }
}
