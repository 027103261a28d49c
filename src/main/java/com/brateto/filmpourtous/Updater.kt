/*
 * Installs downloaded update archives and adds a desktop shortcut to the installed launcher. Both
 * rely on a home directory taken from the fpt.home system property, which counts only when it
 * contains an app directory. With such a home and a numbered archive name, stage unpacks the jar
 * into a per-version folder and points current.txt at it. In every other case it moves the archive
 * to updates/pending.zip.
 */
package com.brateto.filmpourtous

import com.brateto.filmpourtous.data.moveReplacing
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

object Updater {
    private val home: File?
        get() = System.getProperty("fpt.home")?.let { File(it) }
            ?.takeIf { File(it, "app").isDirectory }

    /**
     * Stages a downloaded update. Installs with an `app` directory keep one directory per
     * version with a `current.txt` pointer; otherwise the file is moved to `updates/pending.zip`.
     */
    @Throws(IOException::class)
    fun stage(dir: File, file: File): Boolean {
        // Worked example: "fpt-12.zip" becomes "12.zip", then "12", then 12. A name with no
        // leading number yields null and takes the pending path.
        val code = file.name.removePrefix("fpt-").substringBefore('.').toIntOrNull()
        val root = home
        if (root != null && code != null) {
            val appDir = File(root, "app/$code")
            appDir.mkdirs()
            ZipFile(file).use { zf ->
                val entry = zf.getEntry("filmpourtous.jar") ?: return false
                // Extracting to a .part file first means a failed copy does not touch an existing
                // filmpourtous.jar.
                val part = File(appDir, "filmpourtous.jar.part")
                zf.getInputStream(entry).use { input -> part.outputStream().use { input.copyTo(it) } }
                if (!moveReplacing(part, File(appDir, "filmpourtous.jar"))) return false
            }
            // The pointer is written only after the jar move has reported success.
            File(root, "app/current.txt").writeText("$code\n")
            file.delete()
            return true
        }
        // Any earlier pending archive is deleted first so the move targets an empty path.
        val pending = File(dir, "updates/pending.zip").apply { delete() }
        return moveReplacing(file, pending)
    }

    /**
     * Creates a desktop shortcut to the installed launcher.
     * Best-effort; a marker in app/ keeps it from being created twice.
     */
    fun desktopShortcut() {
        val root = home ?: return
        val exe = File(root, "filmpourtous.exe").takeIf { it.exists() } ?: return
        val marker = File(root, "app/shortcut.done")
        if (marker.exists()) return
        // PowerShell single-quoted strings escape a quote by doubling it, so O'Neil becomes
        // O''Neil.
        val path = exe.absolutePath.replace("'", "''")
        val workDir = root.absolutePath.replace("'", "''")
        val script =
            "\$s=(New-Object -ComObject WScript.Shell).CreateShortcut(" +
                "[Environment]::GetFolderPath('Desktop')+'\\filmpourtous.lnk');" +
                "\$s.TargetPath='$path';\$s.WorkingDirectory='$workDir';\$s.Save()"
        runCatching {
            val process = ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command", script)
                .redirectErrorStream(true)
                .start()
            // The marker is written only on exit code 0, so a failed attempt is retried on the
            // next call. runCatching swallows any exception.
            if (process.waitFor() == 0) marker.writeText("ok")
        }
    }
}
