// Stands in for a Windows PC or NAS sharing files over SMB: Debian's real samba (smbd) on 127.0.0.1, with the share
// "media" (folder "Holiday": the clip, two pictures and a text file), the user alice (password secret1) and guest access.
package stubs

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

object SambaShare {
    const val USER = "alice"
    const val PASSWORD = "secret1"
    const val SHARE = "media"
    // PASSWORD's NT hash (MD4 of its UTF-16LE bytes), as smbpasswd files hold it.
    private const val NT_HASH = "B39A61F16A4E11FA80580241F1D4AAE8"

    /** Starts smbd once per JVM; returns its port on 127.0.0.1. It listens on 445 too: jcifs-ng lists a server's shares there. */
    fun start(): Int = synchronized(System.getProperties()) {
        System.getProperty("stubs.samba.port")?.let { return it.toInt() }
        val dir = Files.createTempDirectory("samba").toFile()
        val folder = File(dir, "share/Holiday").apply { mkdirs() }
        File(stubData, "clip.ts").copyTo(File(folder, "clip.ts"))
        File(stubData, "picture.png").copyTo(File(folder, "picture.png"))
        File(stubData, "picture.png").copyTo(File(folder, "picture 2.png"))
        File(folder, "notes.txt").writeText("Holiday notes\n")
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // alice is this process's own account under another name, so smbd needs no root to serve her.
        val me = System.getProperty("user.name")
        val uid = Files.getAttribute(dir.toPath(), "unix:uid")
        File(dir, "users.map").writeText("$me = $USER\n")
        File(dir, "smbpasswd").writeText("$me:$uid:${"X".repeat(32)}:$NT_HASH:[UX         ]:LCT-60000000:\n")
        listOf("lock", "state", "cache", "pid", "private", "ncalrpc").forEach { File(dir, it).mkdir() }
        File(dir, "smb.conf").writeText("""
            [global]
            smb ports = $port 445
            interfaces = lo
            bind interfaces only = yes
            disable netbios = yes
            load printers = no
            printcap name = /dev/null
            lock directory = $dir/lock
            state directory = $dir/state
            cache directory = $dir/cache
            pid directory = $dir/pid
            private dir = $dir/private
            ncalrpc dir = $dir/ncalrpc
            log file = $dir/smbd.log
            passdb backend = smbpasswd:$dir/smbpasswd
            username map = $dir/users.map
            map to guest = Bad User
            guest account = $me
            [$SHARE]
            path = $dir/share
            read only = yes
            guest ok = yes
        """.trimIndent() + "\n")
        val smbd = ProcessBuilder("/usr/sbin/smbd", "--foreground", "-s", "$dir/smb.conf")
            .redirectErrorStream(true).redirectOutput(File(dir, "smbd.out")).start()
        Runtime.getRuntime().addShutdownHook(Thread { smbd.destroy(); smbd.waitFor(); dir.deleteRecursively() })
        repeat(100) {
            if (runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) } }.isSuccess) {
                System.setProperty("stubs.samba.port", "$port")
                return port
            }
            Thread.sleep(100)
        }
        error("smbd did not start: " + File(dir, "smbd.out").readText())
    }
}
