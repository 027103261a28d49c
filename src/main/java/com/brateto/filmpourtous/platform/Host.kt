package com.brateto.filmpourtous.platform

import java.io.File
import java.io.IOException
import kotlin.jvm.Throws

/**
 * Seam natif des hosts : tout ce qui ne peut pas être du commun Compose. Le commun ne
 * dépend que de cette interface.
 */
interface Host {
    /** URL du backend. */
    val apiUrl: String

    /** Version embarquée de l'app. */
    val versionCode: Int
    /**
     * versionName is a string that goes with versionCode, so numeric comparisons need versionCode.
     */
    val versionName: String

    /** Nom de la plateforme. */
    val platform: String

    /** Dossier propre à l'app où stocker les fichiers téléchargés. */
    val storageDir: File

    /** Infos device. */
    fun deviceInfo(): Map<String, String>

    /** Démarre les téléchargements en attente. */
    fun startDownloads(): Boolean

    /** Vrai si la connexion active est facturée (cellulaire, etc.). */
    fun metered(): Boolean

    /**
     * Observe l'état réseau ; appelle [onChange] avec (wifi, metered).
     */
    fun watchNetwork(onChange: (wifi: Boolean, metered: Boolean) -> Unit)

    /** Notifie qu'un épisode est disponible. */
    fun notifyAvailable(kind: String, id: Int, season: Int, title: String)

    /** Partage un texte. */
    fun share(text: String)

    /** Ouvre une URL dans le navigateur externe. */
    fun openUrl(url: String)

    /** Texte du presse-papiers, ou null. */
    fun readClipboard(): String?

    /** Copie un texte dans le presse-papiers du système. */
    fun copy(text: String)

    /** Installe une mise à jour déjà téléchargée. True si l'installation a été lancée. */
    @Throws(IOException::class)
    fun installUpdate(file: File): Boolean

    /** Animations d'interface autorisées. */
    fun animationsEnabled(): Boolean

    /** Redémarre l'application. Par défaut : no-op (false). */
    fun restartApp(): Boolean = false

    /** Ouvre un dossier dans le gestionnaire de fichiers (no-op par défaut). */
    fun openFolder(dir: File) {}
}
