package com.privonia.app.cast

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MalformedURLException
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Descubrimiento activo en la RED LOCAL.
 *
 * Recorre los IPs de tu red y, en cada uno, prueba por TCP los **puertos fijos** de los receptores que buscamos
 * (47801, Chromecast 8009, LG 3000, 9197, Sony 52323, 55000 y los genéricos 49152-49157). Donde el puerto
 * responde, consulta los manifiestos típicos y acepta solo lo que declare `AVTransport` (dispositivo de RENDER).
 * En paralelo manda un M-SEARCH SSDP unicast a cada IP. Devuelve URLs de manifiesto DLNA + endpoints EpicTV
 * directos + hosts Chromecast.
 *
 * NO usa multicast: todo va unicast a IPs calculados de tu propia IP local.
 */
object NetScan {

    private const val TAG = "NetScan"
    private const val MIN_PREFIX = 23          // hasta /23 (≈510 hosts)
    private const val LG = 3000                // webOS: los hosts con este puerto abierto se barren en LG_RANGE

    // Puertos fijos de los que conocemos a los receptores. 3000, 47801 y 8009 no se consultan como
    // manifiesto UPnP.
    private val FIXED = listOf(47801, 8009, 3000, 9197, 52323, 55000, 49152, 49153, 49154, 49155, 49156, 49157)
    private val GENERIC = listOf("/description.xml", "/rootDesc.xml", "/dmr", "/DeviceDescription.xml", "/")
    private val PATHS = mapOf(
        9197  to listOf("/dmr"),
        52323 to listOf("/dmr.xml", "/"),
        55000 to listOf("/dmr/ddd.xml", "/nrc/ddd.xml")
    )
    // Rango de puertos que se barre en los hosts con el puerto LG abierto.
    private val LG_RANGE = 1000..2200

    /** Mejor dirección IPv4 local no-loopback y su prefijo de red. */
    fun selfAddress(): Pair<Inet4Address, Int>? = runCatching {
        // Any failure while listing interfaces makes selfAddress return null.
        val ifaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback && !it.isVirtual && !it.name.startsWith("tun") && !it.name.startsWith("rmnet") }
            .sortedBy { when { it.name.startsWith("wlan") -> 0; it.name.startsWith("eth") -> 1; else -> 2 } }
        ifaces.flatMap { it.interfaceAddresses }
            .firstNotNullOfOrNull { ia ->
                val a = ia.address
                // This takes the first site-local IPv4 address, following the wlan, eth, then
                // other interface order.
                if (a is Inet4Address && a.isSiteLocalAddress) Pair(a, ia.networkPrefixLength.toInt()) else null
            }
    }.getOrNull()

    /** Resultado del barrido de la red local. */
    class Result(
        val dlna: List<String>,                       // manifiestos DLNA de MediaRenderer
        val epic: List<String>,                       // endpoints EpicTV directos
        val cast: List<String> = emptyList()          // IPs con el puerto Chromecast 8009 abierto
    )

    /**
     * Barre la red local y devuelve las URLs DLNA MediaRenderer (manifiestos UPnP) + EpicTV directos + los
     * hosts Chromecast. Bloqueante/lento: llamar desde un hilo de fondo.
     *
     * Detección UNIFICADA: siempre se lanza el PROBE UNICAST SSDP (UDP unicast) en paralelo al barrido TCP de
     * puertos conocidos; sus resultados se suman a los del barrido.
     */
    @Throws(InterruptedException::class, MalformedURLException::class)
    fun scan(): Result {
        // Without a local address no probing happens, and all lists are empty.
        val self = selfAddress() ?: return Result(emptyList(), emptyList())
        val (addr, prefix) = self
        val t0 = System.currentTimeMillis()
        val hosts = hostsAround(addr, prefix)
        val pool: ExecutorService = Executors.newFixedThreadPool(256)
        try {
            // This is submitted first so the UDP probe runs during the TCP sweep.
            val ssdpFut = pool.submit(java.util.concurrent.Callable { unicastSsdp(hosts) })
            // Barrido TCP de los puertos conocidos
            val openTasks = ArrayList<Callable<Pair<String, Int>?>>()
            // The task count is hosts × 12. A /23 gives about 6100 connects on 256 threads, each
            // waiting at most 400 ms.
            for (ip in hosts) for (port in FIXED) {
                openTasks.add(Callable { if (isOpen(ip, port, 400)) ip to port else null })
            }
            // On timeout, invokeAll cancels unfinished tasks. Their get() throws, runCatching
            // drops them, and the port counts as closed.
            val openResults = pool.invokeAll(openTasks, 20, TimeUnit.SECONDS)
            val open = openResults.mapNotNull { runCatching { it.get() }.getOrNull() }
            // Receptores Chromecast: hosts con el 8009 abierto
            val cast = open.filter { it.second == 8009 }.map { it.first }.distinct()
            val epic = open.filter { it.second == 47801 }.map { "http://${it.first}:${it.second}" }.toMutableSet()
            val upnp = LinkedHashSet<String>()
            // Ports 3000, 47801 and 8009 are not probed as UPnP manifests.
            for ((ip, port) in open.filter { it.second != LG && it.second != 47801 && it.second != 8009 }) {
                for (path in (PATHS[port] ?: GENERIC)) upnp.add("http://$ip:$port$path")
            }
            // LG: en los hosts con el puerto 3000 abierto se barre LG_RANGE en paralelo.
            val lgHosts = open.filter { it.second == LG }.map { it.first }.distinct()
            for (ip in lgHosts) {
                val rtasks = ArrayList<Callable<Int?>>()
                // Each host with port 3000 open adds 1201 probes, and hosts are handled one after
                // another with up to 10 s each.
                for (port in LG_RANGE) rtasks.add(Callable { if (isOpen(ip, port, 300)) port else null })
                val hit = pool.invokeAll(rtasks, 10, TimeUnit.SECONDS).mapNotNull { runCatching { it.get() }.getOrNull() }
                // Candidatos "http://IP:PUERTO/": se validan abajo con isRenderer.
                for (port in hit) upnp.add("http://$ip:$port/")
            }
            // Resultado del probe UNICAST SSDP (espera hasta 5 s); si falla, listas vacías.
            val (ssdpDlna, ssdpCast) = runCatching { ssdpFut.get(5, TimeUnit.SECONDS) }
                .getOrDefault(emptyList<String>() to emptyList<String>())
            upnp.addAll(ssdpDlna)   // se validan igual que los del barrido
            // Receiver replies found by SSDP are merged into the EpicTV list, not into the
            // Chromecast list.
            epic.addAll(ssdpCast)
            val epicList = epic.toList()
            val castList = cast.toList()
            val validate = upnp.map { location -> Callable { if (isRenderer(location)) location else null } }
            val validated = pool.invokeAll(validate, 12, TimeUnit.SECONDS).mapNotNull { runCatching { it.get() }.getOrNull() }
            // dedup por IP:puerto
            val seen = HashSet<String>()
            // invokeAll keeps task order, so the first path that validates wins for each
            // host:port. URL.port is -1 when the location has no explicit port.
            val finalUpnp = validated.filter { seen.add("${URL(it).host}:${URL(it).port}") }
            Log.i(TAG, "red ${addr.hostAddress}/$prefix (${hosts.size} IPs): ${open.size} puerto(s), ssdp ${ssdpDlna.size}+${ssdpCast.size}, DLNA $finalUpnp, EpicTV $epicList, Cast $castList en ${System.currentTimeMillis() - t0} ms")
            return Result(finalUpnp, epicList, castList)
        } finally {
            // This interrupts anything still running, including the SSDP task if it has not
            // returned.
            pool.shutdownNow()
        }
    }

    /** IPs de host (sin red, broadcast ni la propia) del segmento local, topados a [MIN_PREFIX]. */
    private fun hostsAround(self: Inet4Address, prefixLen: Int): List<String> {
        // Wide networks are narrowed. A /16 is scanned as a /23 (510 hosts), and a /31 or /32 is
        // treated as /30 (2 hosts).
        val p = prefixLen.coerceIn(MIN_PREFIX, 30)
        val hostBits = 32 - p
        val ip = self.address.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
        val net = ip and (0xFFFFFFFFL shl hostBits) and 0xFFFFFFFFL
        val total = 1L shl hostBits
        // Offset 0 (network) and total-1 (broadcast) are skipped. A /24 yields 1..254, which is
        // 253 hosts once the own address is removed.
        return (1 until total - 1)
            .map { net + it }
            .filter { it != ip }   // salta a uno mismo
            .map { "${(it shr 24) and 0xFF}.${(it shr 16) and 0xFF}.${(it shr 8) and 0xFF}.${it and 0xFF}" }
    }

    /**
     * Probe UNICAST SSDP/UPnP por UDP 1900 a cada IP: envía un M-SEARCH unicast (ST MediaRenderer) y otro con
     * el ST del receptor EpicTV; recoge las respuestas durante 2,5 s y clasifica por ST.
     * Best-effort: ante cualquier error devuelve lo recogido.
     */
    private fun unicastSsdp(hosts: List<String>): Pair<List<String>, List<String>> {
        val dlna = ConcurrentHashMap.newKeySet<String>()
        val cast = ConcurrentHashMap.newKeySet<String>()
        runCatching {
            // A single socket sends every probe, so unicast replies come back to its one local
            // port.
            DatagramSocket().use { sock ->
                sock.soTimeout = 250   // cada receive espera como mucho 250 ms
                val mr = ssdpMessage("urn:schemas-upnp-org:device:MediaRenderer:1")
                val app = ssdpMessage("urn:epictv-app:service:receiver:1")
                for (h in hosts) {
                    val addr = InetAddress.getByName(h)
                    runCatching { sock.send(DatagramPacket(mr, mr.size, addr, 1900)) }
                    runCatching { sock.send(DatagramPacket(app, app.size, addr, 1900)) }
                }
                val deadline = System.currentTimeMillis() + 2_500   // ventana total de escucha
                val buf = ByteArray(4096)
                while (System.currentTimeMillis() < deadline) {
                    val pkt = DatagramPacket(buf, buf.size)
                    // A timeout only re-checks the deadline. The buffer is reused, so only
                    // pkt.length bytes are valid.
                    try { sock.receive(pkt) } catch (e: SocketTimeoutException) { continue }  // SSDP unicast al puerto origen
                    // Se parsean todas las respuestas hasta el techo: MediaRenderer al conjunto dlna, nuestro
                    // receptor al conjunto cast.
                    val txt = String(pkt.data, 0, pkt.length, Charsets.UTF_8)
                    val lines = txt.lineSequence().toList()
                    // A missing ST header gives an empty string, which matches neither branch
                    // below.
                    val st = lines.firstOrNull { it.startsWith("st:", true) }?.substringAfter(':')?.trim().orEmpty()
                    // Replies without a LOCATION header are ignored.
                    val loc = lines.firstOrNull { it.startsWith("location:", true) }?.substringAfter(':')?.trim() ?: continue
                    if (st == "urn:epictv-app:service:receiver:1") {
                        // Respuesta de nuestro receptor: se guarda su host:puerto.
                        runCatching { URL(loc) }.getOrNull()?.let { cast.add("http://${it.host}:${it.port}") }
                    } else if (st.contains("MediaRenderer")) {
                        dlna.add(loc)
                    }
                }
            }
        }.onFailure { Log.w(TAG, "ssdp unicast", it) }
        return dlna.toList() to cast.toList()
    }

    /** Arma un M-SEARCH (SSDP) con el ST indicado. */
    private fun ssdpMessage(st: String): ByteArray =
        ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: $st\r\n\r\n")
            .toByteArray(Charsets.UTF_8)

    private fun isOpen(ip: String, port: Int, timeoutMs: Int): Boolean = runCatching {
        // Success means only that the TCP connect completed. No data is exchanged.
        Socket().use { it.connect(InetSocketAddress(ip, port), timeoutMs) }   // solo la conexión TCP
        true
    }.getOrDefault(false)

    /** ¿El manifiesto es un MediaRenderer real (declara AVTransport)? Filtra lo que no sea renderer. */
    private fun isRenderer(url: String): Boolean = runCatching {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 1500; conn.readTimeout = 2500
            // A non-2xx status rejects the URL without reading the body.
            if (conn.responseCode !in 200..299) return@runCatching false
            val manifest = conn.inputStream.reader(Charsets.UTF_8).buffered(8192).use { it.readText() }
            // Both markers must appear. A MediaRenderer without AVTransport is rejected.
            manifest.contains("device:MediaRenderer:") && manifest.contains("service:AVTransport:")
        } finally { conn.disconnect() }
    }.getOrDefault(false)
}
