package expo.modules.petoverlay

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.SystemClock
import android.util.Log

/**
 * Le pone voz a la mascota: la intención se vuelve sílabas ([Lenguaje]), las sílabas una frase
 * en el timbre de su semilla ([LaVoz], [Sintetizador]) y la frase suena por un [AudioTrack].
 *
 * [PoliticaDeSonido] resuelve cuándo calla; [TactoDeLaMascota] es su hermana para la vibración.
 */
class VozDeLaMascota(private val context: Context) {

    /** Resolved once, on first use. Any exception leaves it null and the phone reads as loud. */
    private val audio: AudioManager? by lazy {
        try {
            context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo alcanzar el audio", e)
            null
        }
    }

    /** La frase que suena o sonó última. Una sola a la vez: la nueva suelta a la anterior. */
    private var pista: AudioTrack? = null

    /**
     * Start at 0, so before the first phrase the elapsed time is the whole uptime.
     */
    private var ultimaVez: Long = 0L
    private var ultimaEspontanea: Long = 0L

    /**
     * Dice [intencion] con la voz de [semilla], salvo que la política diga que calle. Una semilla
     * sin voz ([LaVoz.SIN_VOZ]) no dice nada.
     *
     * - `loPidioElDueño`: lo provocó el dueño (true por defecto).
     * - `esUnMomento`: un momento de la escena (un gol, un grito de pelea), con su pausa corta.
     * - `forzar`: cuenta como dentro de la app aunque no se sepa al frente (la casa vive en la app).
     * - `propia`: la vida propia de la mascota, sin que nadie la provoque.
     * - `urgencia`: no espera la pausa; corta lo que esté diciendo.
     */
    fun decir(
        intencion: Intencion,
        semilla: Int,
        loPidioElDueño: Boolean = true,
        esUnMomento: Boolean = false,
        forzar: Boolean = false,
        propia: Boolean = false,
        urgencia: Boolean = false,
    ) {
        val ahora = SystemClock.uptimeMillis()
        val situacion = PoliticaDeSonido.Situacion(
            prendido = OverlayBus.sonido,
            parlanchina = OverlayBus.parlanchina,
            telefonoEnSilencio = audio?.ringerMode?.let { it != AudioManager.RINGER_MODE_NORMAL } ?: false,
            hayLlamada = audio?.mode == AudioManager.MODE_IN_CALL ||
                audio?.mode == AudioManager.MODE_IN_COMMUNICATION,
            // Another app playing means it holds the audio focus.
            hayFoco = audio?.isMusicActive != true,
            loPidioElDueño = loPidioElDueño,
            hayPartidoALaVista = OverlayBus.hayPartidoEnEscena,
            esUnMomento = esUnMomento,
            esVidaPropia = propia,
            dentroDeLaApp = forzar || OverlayBus.appAlFrente,
            sonidoDeLaApp = OverlayBus.sonidoDeLaApp,
            desdeElUltimoMs = if (urgencia) Long.MAX_VALUE else ahora - ultimaVez,
            desdeElUltimoEspontaneoMs = ahora - ultimaEspontanea,
        )
        PoliticaDeSonido.razonParaCallarse(situacion)?.let {
            Log.i(TAG, "calla: $it"); return
        }
        val voz = LaVoz.de(semilla) ?: run {
            Log.i(TAG, "calla: no tiene voz"); return
        }

        val pcm = Sintetizador.aPcm16(Sintetizador.frase(voz, Lenguaje.decir(intencion), semilla.toLong()))
        // Stamped before playing, so an attempt that throws still counts as the last time.
        ultimaVez = ahora
        if (propia && !loPidioElDueño) ultimaEspontanea = ahora

        reproducir(pcm, "dice $intencion")
    }

    /** Suena el gesto de la app ([SonidoDeLaApp]). */
    fun sonar(gesto: SonidoDeLaApp.Gesto): Boolean = sonar("suena $gesto") { SonidoDeLaApp.muestras(gesto) }

    /**
     * Suena un sonido de la app (un gesto, un momento de la ceremonia del ADN): dentro de la app, con
     * la pausa corta de un gesto. Calla si el dueño apagó los sonidos de la app, si hay una llamada o
     * si sonó hace muy poco; sólo entonces se calculan las [muestras].
     */
    fun sonar(que: String, muestras: () -> FloatArray): Boolean {
        val ahora = SystemClock.uptimeMillis()
        val situacion = PoliticaDeSonido.Situacion(
            hayLlamada = audio?.mode == AudioManager.MODE_IN_CALL ||
                audio?.mode == AudioManager.MODE_IN_COMMUNICATION,
            dentroDeLaApp = true,
            sonidoDeLaApp = OverlayBus.sonidoDeLaApp,
            esUnGestoDeLaApp = true,
            desdeElUltimoMs = ahora - ultimaVez,
        )
        PoliticaDeSonido.razonParaCallarse(situacion)?.let {
            Log.i(TAG, "calla: $it"); return false
        }
        ultimaVez = ahora
        return reproducir(Sintetizador.aPcm16(muestras()), que)
    }

    /** Una sola pista a la vez: suelta la anterior, escribe la nueva entera y la toca. */
    private fun reproducir(pcm: ShortArray, que: String): Boolean {
        try {
            soltar()
            val nueva = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(Sintetizador.MUESTRAS_POR_SEGUNDO)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build()
                )
                // Static: the whole phrase is written once, two bytes per sample, then played.
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(pcm.size * 2)
                .build()
            pista = nueva
            nueva.write(pcm, 0, pcm.size)
            nueva.play()
            Log.i(TAG, "$que (${pcm.size * 1000 / Sintetizador.MUESTRAS_POR_SEGUNDO} ms)")
            return true
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo hablar", e)
            return false
        }
    }

    /** Calla lo que esté diciendo y suelta la pista. */
    fun soltar() {
        val vieja = pista ?: return
        pista = null
        try {
            vieja.stop()
        } catch (e: IllegalStateException) {
            // Never played: there is nothing to stop.
        }
        vieja.release()
    }

    private companion object {
        const val TAG = "VozDeLaMascota"
    }
}
