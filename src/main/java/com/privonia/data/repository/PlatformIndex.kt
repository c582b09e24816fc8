package com.privonia.data.repository

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import com.privonia.data.seed.VodItem
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.URLEncoder
import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Índice "qué plataforma tiene qué título": hash FNV-1a del título
 * normalizado → bitmask de plataformas, en arrays ordenados por hash con
 * búsqueda binaria, en memoria. Se guarda en un fichero binario propio
 * (`platforms_v1.bin`) y se refresca desde un endpoint con [ensure].
 */
object PlatformIndex {
    /** El bit de cada plataforma es su posición en `platforms`; la lista
     *  inicial vale hasta cargar la del índice. */
    data class Platform(val key: String, val name: String)

    @Volatile
    var platforms: List<Platform> = listOf(
        Platform("netflix", "Netflix"),
        Platform("prime", "Prime Video"),
        Platform("hbo", "HBO Max"),
        Platform("disney", "Disney+"),
        Platform("apple", "Apple TV+"),
        Platform("paramount", "Paramount+"),
        Platform("crunchyroll", "Crunchyroll"),
    )
        private set

    /** Sube cada vez que se carga un índice. */
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    @Volatile internal var hashes = LongArray(0)
    @Volatile private var packed = IntArray(0)
    @Volatile internal var generatedAt = ""

    /** maskOf memoizado por contentId|alias|year|programType; se vacía al
     *  cargar un índice. */
    private val cache = ConcurrentHashMap<String, Int>()

    internal val mutex = Mutex()
    val isLoaded: Boolean get() = hashes.isNotEmpty()

    // Normalización: NFKD sin marcas combinantes, minúsculas, fuera
    // paréntesis/corchetes y todo lo que no sea letra o número, trim. Solo
    // para series se quita además el sufijo de temporada final ("T2",
    // "S03"...). Al final se quita el artículo inicial.
    private val PARENS = Regex("\\([^)]*\\)|\\[[^\\]]*\\]")
    private val NON_WORD = Regex("[^\\p{L}\\p{N}]+")
    private val SEASON = Regex("\\s+(t|s|temp|temporada|season)\\s?\\d{1,2}$")
    private val ARTICLE = Regex("^(the|el|la|los|las) ")
    private val MARKS = Regex("\\p{Mn}+")

    fun norm(title: String, series: Boolean = false): String {
        // NFKD splits accented letters into a base letter plus a combining mark, so "é" ends up as
        // "e".
        val dec = Normalizer.normalize(title, Normalizer.Form.NFKD).replace(MARKS, "")
        val clean = dec.lowercase()
            .replace(PARENS, " ")
            .replace(NON_WORD, " ").trim()
        // The season suffix goes before the article. Example: series "The Office (US) T2" becomes
        // "the office t2", then "the office", then "office".
        val base = if (series) clean.replace(SEASON, "") else clean
        return base.replace(ARTICLE, "")
    }

    /** Bitmask de plataformas del item, 0 si no hay índice cargado o no casa.
     *  Se prueban nombre y alias. */
    fun maskOf(item: VodItem): Int {
        // This result is not cached, so the item is computed again once an index is loaded.
        if (hashes.isEmpty()) return 0
        val ck = "${item.contentId}|${item.alias}|${item.year}|${item.programType}"
        cache[ck]?.let { return it }
        return compute(item).also { cache[ck] = it }
    }

    /** Plataformas cuyo bit está en [maskOf], en el orden de `platforms`. */
    fun platformsOf(item: VodItem): List<Platform> {
        val mask = maskOf(item)
        if (mask == 0) return emptyList()
        // Bit i stands for platforms[i].
        return platforms.filterIndexed { i, _ -> (mask shr i) and 1 == 1 }
    }

    /** Bitmask de las plataformas cuyas keys están en [keys]. */
    fun maskOfKeys(keys: Set<String>): Int {
        var mask = 0
        // Keys not found in platforms add nothing, and an empty set gives 0.
        platforms.forEachIndexed { i, p -> if (keys.contains(p.key)) mask = mask or (1 shl i) }
        return mask
    }

    private fun compute(item: VodItem): Int {
        val isSeries = item.programType.lowercase().let { it == "teleplay" || it == "series" }
        val isMovie = item.programType.lowercase() == "movie"
        val year = item.year.take(4).toIntOrNull() ?: 0
        val titleKeys = LinkedHashSet<String>()
        for (title in listOf(item.name, item.alias)) {
            if (title.isBlank()) continue
            // Lo que no es película se prueba sin sufijo de temporada; lo que
            // no es serie, con el título tal cual.
            if (!isMovie) titleKeys.add(norm(title, series = true))
            if (!isSeries) titleKeys.add(norm(title, series = false))
        }
        // Both fields are read once, together under the lock that apply sets them under, so the
        // loop never pairs one index's hashes with another's packed values.
        val (hashes, packed) = synchronized(this) { PlatformIndex.hashes to PlatformIndex.packed }
        var mask = 0
        for (h in titleKeys) {
            if (h.isEmpty()) continue
            val key = fnv(h)
            var i = lowerBound(hashes, key)
            val target = hashes.getOrNull(i)?.takeIf { it == key } ?: continue
            // lowerBound returns the first index holding key, so every entry with the same hash
            // follows it contiguously, and all of their bits are ORed together.
            while (i < hashes.size && hashes[i] == target) {
                val p = packed[i]
                val isSeriesEntry = (p ushr 16) and 1 == 1
                val py = p ushr 17
                val bits = p and 0xFFFF
                // El bit 16 marca entradas de serie: se descartan las de tipo
                // contrario. El año se compara solo si ambos lo tienen: en
                // series vale cualquiera desde un año antes del del índice,
                // en el resto ±1.
                val typeMatches = !((isSeries && !isSeriesEntry) || (isMovie && isSeriesEntry))
                // The year check runs only when both the item and the entry have a year. Entries
                // with bit 16 set accept any item year from one before theirs onward; the rest
                // allow a gap of at most one. Example: a 2019 entry with bit 16 matches 2018 or
                // 2025 but not 2017; without it, only 2018–2020.
                val yearMatches = if (year != 0 && py != 0) {
                    if (isSeriesEntry) year >= py - 1 else abs(year - py) <= 1
                } else true
                if (typeMatches && yearMatches) mask = mask or bits
                i++
            }
        }
        return mask
    }

    private fun lowerBound(arr: LongArray, key: Long): Int {
        var lo = 0
        var hi = arr.size
        while (lo < hi) {
            // ushr 1 gives the right midpoint even if lo + hi overflows.
            val mid = (lo + hi) ushr 1
            if (arr[mid] < key) lo = mid + 1 else hi = mid
        }
        return lo
    }

    private fun fnv(s: String): Long {
        var h = -0x340d631b7bdddcdbL
        for (b in s.toByteArray(Charsets.UTF_8)) {
            // Kotlin bytes are signed, so masking with 0xFF gives 0..255 per byte, as FNV-1a
            // expects.
            h = h xor (b.toLong() and 0xFF)
            h *= 0x100000001b3L
        }
        return h
    }

    // --- Sindicación ---

    // Endpoint por defecto; las prefs pueden sobrescribirlo.
    private const val DEFAULT_ENDPOINT = "https://api.mediaindex.example/platforms"

    private fun endpoint(context: Context): String {
        val p = context.getSharedPreferences("xt_settings", Context.MODE_PRIVATE)
        // A blank preference falls back to the default.
        return p.getString("platforms_endpoint", null)?.takeIf { it.isNotBlank() }
            ?: DEFAULT_ENDPOINT
    }

    /**
     * 24 h = 86,400,000 ms; 25 min = 1,500,000 ms.
     */
    private const val TTL_MS = 24L * 3_600_000
    private const val RETRY_MS = 25L * 60_000
    @Volatile internal var lastTry = 0L

    internal fun file(context: Context) =
        File(context.filesDir, "platforms_v1.bin")

    /** Arranca una sola vez el bucle que llama a [ensure] cada 30 min. */
    private val started = AtomicBoolean(false)

    fun start(context: Context, scope: CoroutineScope) {
        // Only the first call starts the loop. applicationContext keeps the coroutine from holding
        // an Activity.
        if (!started.compareAndSet(false, true)) return
        val ctx = context.applicationContext
        scope.launch(Dispatchers.IO) {
            while (true) {
                // runCatching stops one failed pass from ending the loop.
                runCatching { ensure(ctx) }
                delay(30 * 60_000L)
            }
        }
    }

    /** Carga el fichero la primera vez y refresca el índice si no hay copia o
     *  tiene 24 h o más, con al menos 25 min entre intentos. Los fallos de
     *  lectura y descarga solo se registran. */
    suspend fun ensure(context: Context) {
        withContext(Dispatchers.IO) { mutex.withLock {
        // The file is read only while memory is empty; after that, only downloads replace the
        // index.
        if (hashes.isEmpty()) {
            runCatching { readFile(file(context)) }.onFailure {
                Log.i("RangerStream", "plataformas: caché ilegible (${it})")
            }
        }
        val prefs = context.getSharedPreferences("xt_platforms", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val withinTtl = now - prefs.getLong("ts", 0L) < TTL_MS
        val retryOk = now - lastTry >= RETRY_MS
        if ((hashes.isEmpty() || !withinTtl) && retryOk) {
            // Set before the attempt, so a failed download also waits RETRY_MS before the next
            // try.
            lastTry = now
            runCatching { download(context) }
                .onSuccess {
                    // Also stored on "unchanged", which restarts the 24 h window.
                    prefs.edit().putLong("ts", now).apply()
                    Log.i("RangerStream", "plataformas: ${if (it) "índice nuevo" else "sin cambios"} ($generatedAt, ${hashes.size} claves)")
                }
                .onFailure { Log.i("RangerStream", "plataformas: descarga falló (${it})") }
        }
        } }
    }

    /** Cliente de la descarga del índice. */
    private val http by lazy { OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS).readTimeout(90, TimeUnit.SECONDS).build() }

    private class Parsed(
        val generatedAt: String,
        val platforms: List<Platform>,
        val hashes: LongArray,
        val packed: IntArray,
    )

    // Si ya hay copia se manda su generatedAt (`have=`); si el endpoint
    // contesta `{unchanged:true}` no se reemplaza nada y devuelve false.
    // El body se lee en streaming con JsonReader.
    internal fun download(context: Context): Boolean {
        val base = endpoint(context)
        val url = if (generatedAt.isNotEmpty())
            "$base${if ('?' in base) '&' else '?'}have=${URLEncoder.encode(generatedAt, "UTF-8")}"
        else base
        http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            val body = resp.body ?: error("sin cuerpo")
            val parsed = parse(JsonReader(body.charStream())) ?: return false
            val tmp = File(file(context).path + ".tmp")
            writeFile(tmp, parsed)
            // The data is written to a side file first and then renamed, so the binary file is
            // replaced only after a complete write.
            tmp.renameTo(file(context))
            apply(parsed)
            return true
        }
    }

    private fun parse(rd: JsonReader): Parsed? {
        val plats = mutableListOf<Platform>()
        var gen = ""
        var unchanged = false
        // Buffers que se duplican al llenarse; packed = (year << 17) |
        // (serie << 16) | bits.
        var hb = LongArray(1 shl 17)
        var kb = IntArray(1 shl 17)
        var count = 0
        rd.beginObject()
        while (rd.hasNext()) when (rd.nextName()) {
            "generatedAt" -> gen = rd.nextString()
            "unchanged" -> unchanged = rd.nextBoolean()
            "platforms" -> {
                rd.beginArray()
                while (rd.hasNext()) {
                    rd.beginObject(); var key = ""; var name = ""
                    while (rd.hasNext()) when (rd.nextName()) {
                        "key" -> key = rd.nextString(); "name" -> name = rd.nextString()
                        else -> rd.skipValue()
                    }
                    rd.endObject()
                    // A missing name falls back to the key.
                    plats.add(Platform(key, name.ifEmpty { key }))
                }
                rd.endArray()
            }
            "items" -> {
                rd.beginArray()
                while (rd.hasNext()) {
                    rd.beginArray()
                    val type = rd.nextString()
                    val year = rd.nextInt().coerceIn(0, 4095)
                    val platformBits = rd.nextInt()
                    // Packed layout: bits 0–15 hold platform bits, bit 16 is set for type "t", and
                    // the year starts at bit 17. Clamping the year to 0..4095 keeps it below the
                    // sign bit, so ushr 17 gets it back intact.
                    val packed = (if (type == "t") 1 shl 16 else 0) or
                        (year shl 17) or (platformBits and 0xFFFF)
                    while (rd.hasNext()) {
                        // Los valores que no son cadena se omiten.
                        if (rd.peek() != JsonToken.STRING) { rd.skipValue(); continue }
                        // A full buffer doubles: 131,072 → 262,144 → ...
                        if (count == hb.size) {
                            hb = hb.copyOf(count * 2); kb = kb.copyOf(count * 2)
                        }
                        // Each title string in a row gets its own entry with the same packed
                        // value.
                        hb[count] = fnv(rd.nextString()); kb[count] = packed; count++
                    }
                    rd.endArray()
                }
                rd.endArray()
            }
            else -> rd.skipValue()
        }
        rd.endObject()
        // An unchanged reply returns null even if other fields came with it, so the loaded index
        // and the file stay as they are.
        if (unchanged) return null
        // This throw lands in the failure branch of ensure, so the timestamp is not written and
        // the previous index stays.
        if (count == 0 || plats.isEmpty()) error("índice vacío")
        // The index permutation is sorted instead of the arrays, so each hash keeps its packed
        // value. The binary search in compute needs this ascending order.
        val order = (0 until count).sortedBy { hb[it] }
        return Parsed(gen, plats,
            LongArray(count) { hb[order[it]] },
            IntArray(count) { kb[order[it]] })
    }

    private fun apply(p: Parsed) {
        platforms = p.platforms; synchronized(this) { hashes = p.hashes; packed = p.packed }
        // The cache is cleared after the new arrays are set, because stored masks use the old
        // platform order. The version bumps last.
        generatedAt = p.generatedAt; cache.clear(); _version.value++
    }

    // Formato: generatedAt (UTF), nº de plataformas, {key, name}[] (UTF),
    // nº de claves, {hash: long, packed: int}[].
    private fun writeFile(f: File, p: Parsed) {
        DataOutputStream(f.outputStream().buffered()).use { o ->
            o.writeUTF(p.generatedAt)
            o.writeInt(p.platforms.size)
            for (pl in p.platforms) { o.writeUTF(pl.key); o.writeUTF(pl.name) }
            o.writeInt(p.hashes.size)
            for (i in p.hashes.indices) { o.writeLong(p.hashes[i]); o.writeInt(p.packed[i]) }
        }
    }

    /**
     * Fields must be read in the same order writeFile writes them. The arrays are used as stored,
     * already sorted by hash. A missing file leaves the current index unchanged.
     */
    internal fun readFile(f: File) {
        if (!f.exists()) return
        DataInputStream(f.inputStream().buffered()).use { i ->
            val gen = i.readUTF()
            val plats = List(i.readInt()) { Platform(i.readUTF(), i.readUTF()) }
            val n = i.readInt()
            val hb = LongArray(n); val kb = IntArray(n)
            for (k in 0 until n) { hb[k] = i.readLong(); kb[k] = i.readInt() }
            apply(Parsed(gen, plats, hb, kb))
        }
    }

}
