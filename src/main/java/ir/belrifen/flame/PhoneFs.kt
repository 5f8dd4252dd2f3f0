/*
 * Runs file tools named in JSON calls against a document tree the user opened through the Storage
 * Access Framework. Each path is split by parts and resolved by find, which lists children from
 * the tree root one segment at a time, with no cache, so every lookup queries the provider again.
 * Reads accept only strict UTF-8 under a byte cap, and writes create any missing folders on the
 * way. glob and grep share walk, which is bounded by a node count and a deadline. run turns every
 * failure into an "error: ..." string, and runInner cuts long output.
 */
package ir.belrifen.flame

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import org.json.JSONException
import org.json.JSONObject

/**
 * File tools (read_file, edit_file, write_file, list_dir, glob, grep)
 * implemented on the phone over Storage-Access-Framework documents instead
 * of java.io.File.
 *
 * Paths are relative to the opened folder. No absolute paths, no '..', every
 * document read stays below the chosen tree.
 */
class PhoneFs(private val ctx: Context, private val tree: Uri) {

    /**
     * The root has an empty name and is marked as a folder, so an empty path or "." resolves to
     * the tree's own document.
     */
    private val root = Node(DocumentsContract.getTreeDocumentId(tree), "", true, 0)
    private val resolver get() = ctx.contentResolver

    private fun uriOf(id: String): Uri =
        DocumentsContract.buildDocumentUriUsingTree(tree, id)

    /**
     * Makes one provider query per call. A null cursor yields an empty list, and a null display
     * name becomes "".
     */
    private fun children(id: String): List<Node> {
        val out = ArrayList<Node>()
        val cols = arrayOf("document_id", "_display_name", "mime_type", "_size")
        resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, id), cols, null, null, null)
            ?.use { c ->
                while (c.moveToNext()) {
                    // Only the documents-contract folder MIME type marks a folder. Every other
                    // type is treated as a file.
                    val type = c.getString(2)
                    out.add(Node(
                        id = c.getString(0),
                        name = c.getString(1) ?: "",
                        dir = type == DocumentsContract.Document.MIME_TYPE_DIR,
                        size = if (c.isNull(3)) 0 else c.getLong(3)))
                }
            }
        return out
    }

    // ---- paths --------------------------------------------------------

    private fun parts(path: String): List<String> {
        val p = path.replace('\\', '/').trim()
        // Rejects absolute paths, anything with a colon such as drive letters or URIs, and home
        // shorthand.
        if (p.startsWith("/") || p.contains(":") || p.startsWith("~"))
            throw Fail("use a path relative to the opened folder")
        // Drops empty and "." segments, so "a/./b//c" becomes [a, b, c] and "" becomes [], which
        // find maps to the root.
        val seg = p.split('/').filter { it.isNotEmpty() && it != "." }
        if (seg.any { it == ".." }) throw Fail("'..' is not allowed: stay inside the opened folder")
        return seg
    }

    private fun find(path: String): Node? {
        var cur = root
        for (s in parts(path)) {
            if (!cur.dir) return null
            // Names match exactly and case-sensitively. If two children share a name, the first
            // listed wins. A file in the middle of a path makes find return null.
            cur = children(cur.id).firstOrNull { it.name == s } ?: return null
        }
        return cur
    }

    private fun readText(n: Node, shown: String): String {
        if (n.dir) throw Fail("not a file: $shown")
        if (n.size > MAX_FILE) throw Fail("file is larger than 1 MB: $shown")
        val raw = resolver.openInputStream(uriOf(n.id))?.use { it.readBytes() }
            ?: throw Fail("cannot open $shown")
        // Checked again after reading because the size column can be missing or zero. MAX_FILE is
        // 1,000,000 bytes.
        if (raw.size > MAX_FILE) throw Fail("file is larger than 1 MB: $shown")
        // REPORT makes the decoder throw instead of inserting replacement characters, so binary
        // files fail instead of being returned garbled.
        val dec = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        try {
            return dec.decode(ByteBuffer.wrap(raw)).toString()
        } catch (e: CharacterCodingException) {
            throw Fail("file is not valid UTF-8 text")
        }
    }

    /** Creates missing folders on the way to the file. */
    private fun writeText(path: String, content: String) {
        val seg = parts(path)
        if (seg.isEmpty()) throw Fail("a file name is needed")
        var cur = root
        // Walks every segment except the last. A folder made here gets a local Node, so the next
        // step lists its (empty) children by its new id.
        for (s in seg.dropLast(1)) {
            val next = children(cur.id).firstOrNull { it.name == s }
            cur = if (next != null) {
                if (!next.dir) throw Fail("$s is a file, not a folder")
                next
            } else {
                val u = DocumentsContract.createDocument(
                    resolver, uriOf(cur.id), DocumentsContract.Document.MIME_TYPE_DIR, s)
                    ?: throw Fail("cannot create the folder $s")
                Node(DocumentsContract.getDocumentId(u), s, true, 0)
            }
        }
        // An existing file is reused and overwritten in place, so its document id stays the same.
        // A new one is created only when no child has that name.
        val existing = children(cur.id).firstOrNull { it.name == seg.last() }
        if (existing != null && existing.dir) throw Fail("$path is a folder")
        val uri = existing?.let { uriOf(it.id) }
            ?: DocumentsContract.createDocument(
                resolver, uriOf(cur.id), "application/octet-stream", seg.last())
            ?: throw Fail("cannot create $path")
        // Mode "wt" truncates. If the provider throws for it, the code tries plain "w" and cuts
        // the file at the new end itself.
        var cut = false
        val out = try { resolver.openOutputStream(uri, "wt") }
            catch (e: Exception) { cut = true; resolver.openOutputStream(uri, "w") }
            ?: throw Fail("cannot write $path")
        out.use {
            val bytes = content.toByteArray(Charsets.UTF_8)
            it.write(bytes)
            if (cut) (it as? java.io.FileOutputStream)?.channel?.truncate(bytes.size.toLong())
        }
    }

    // ---- walking ------------------------------------------------------

    /** Depth-first, bounded by a node count and a deadline. */
    private fun walk(start: Node, prefix: String, deadline: Long,
                     visit: (rel: String, node: Node) -> Boolean) {
        // Works as a LIFO stack. Children are sorted by name, but the last subfolder pushed is
        // entered first, so results across folders are not in alphabetical order.
        val stack = ArrayDeque<Pair<Node, String>>()
        stack.addLast(start to prefix)
        var visited = 0
        while (stack.isNotEmpty()) {
            val (dir, rel) = stack.removeLast()
            for (c in children(dir.id).sortedBy { it.name }) {
                // Counts every child, files and folders alike, including skipped folders. Passing
                // 6,000 or the deadline ends the walk silently, with no marker in the result.
                visited++
                if (visited > MAX_NODES || System.currentTimeMillis() > deadline) return
                val r = if (rel.isEmpty()) c.name else "$rel/${c.name}"
                if (c.dir) {
                    // A skipped name is left out at any depth. When visit returns false, the whole
                    // walk stops, not just the current folder.
                    if (c.name !in SKIP) stack.addLast(c to r)
                } else if (!visit(r, c)) return
            }
        }
    }

    /** Turn a glob into a regex: * ? stay within one path segment, ** crosses them. */
    private fun globRegex(glob: String): Regex {
        val sb = StringBuilder()
        var i = 0
        while (i < glob.length) {
            val c = glob[i]
            when {
                glob.startsWith("**/", i) -> { sb.append("(?:.*/)?"); i += 2 }
                // A bare "**" consumes two characters and matches across slashes.
                glob.startsWith("**", i) -> { sb.append(".*"); i++ }
                c == '*' -> sb.append("[^/]*")
                c == '?' -> sb.append("[^/]")
                else -> sb.append(Regex.escape(c.toString()))
            }
            i++
        }
        // The caller uses matches(), so the regex must cover the whole relative path.
        return Regex(sb.toString())
    }

    // ---- the tools ----------------------------------------------------

    /**
     * Run one tool call and turn any failure into an "error: ..." string.
     */
    fun run(name: String, a: JSONObject): String = try {
        // JSONException comes from getString on a missing key. SecurityException comes from the
        // provider once the tree grant is gone.
        runInner(name, a)
    } catch (f: Fail) {
        "error: ${f.message}"
    } catch (e: JSONException) {
        // A missing required argument.
        "error: missing argument (${e.message})"
    } catch (e: SecurityException) {
        // Access to the opened folder is no longer granted.
        "error: the phone no longer allows this folder; the user has to open it again in the app"
    } catch (e: Exception) {
        "error: ${e.javaClass.simpleName}: ${e.message}"
    }

    private fun runInner(name: String, a: JSONObject): String {
        val out = when (name) {

            "read_file" -> {
                val path = a.getString("path")
                val n = find(path) ?: throw Fail("not a file: $path")
                val all = readText(n, path).lines()
                // lines() on "a\nb\n" gives [a, b, ""]. Dropping the trailing empty entry reports
                // two lines.
                val lines = if (all.isNotEmpty() && all.last().isEmpty()) all.dropLast(1) else all
                val offset = a.optInt("offset", 1).coerceAtLeast(1)
                val limit = a.optInt("limit", MAX_LINES).coerceIn(1, MAX_LINES)
                val picked = lines.drop(offset - 1).take(limit)
                    .mapIndexed { i, l -> "${offset + i}\t$l" }
                    .joinToString("\n")
                // With 2,500 lines, offset 1 and limit 2,000, rest is 500. An offset past the end
                // leaves picked empty, which shows "(empty file)".
                val rest = lines.size - (offset - 1 + limit)
                val body = if (rest > 0) "$picked\n... [$rest more lines, use offset]" else picked
                body.ifEmpty { "(empty file)" }
            }

            // edit_file: read the file, require old_string, replace only if unique
            // (or all with replace_all), and write the file back.
            "edit_file" -> {
                val path = a.getString("path")
                val n = find(path) ?: throw Fail("not a file: $path")
                val old = a.getString("old_string")
                val neu = a.getString("new_string")
                // Both checks run before the file is read. An empty old_string would otherwise
                // match between every pair of characters.
                if (old == neu) throw Fail("old_string and new_string are identical")
                if (old.isEmpty()) throw Fail("old_string is empty")
                val text = readText(n, path)
                // Counts non-overlapping occurrences: "abab".split("ab") has 3 parts, giving a
                // count of 2.
                val count = text.split(old).size - 1
                val replaceAll = a.optBoolean("replace_all", false)
                if (count == 0) throw Fail("old_string not found; read the file again and copy the exact text")
                if (count > 1 && !replaceAll)
                    throw Fail("old_string matches $count times; add more context or set replace_all")
                val updated = if (replaceAll) text.replace(old, neu) else text.replaceFirst(old, neu)
                // writeText resolves the path again from the root and overwrites the same document
                // found above.
                writeText(path, updated)
                "edited $path (${if (replaceAll) count else 1} replacement)"
            }

            "write_file" -> {
                val content = a.getString("content")
                val path = a.getString("path")
                writeText(path, content)
                "wrote ${content.length} chars to ${a.getString("path")}"
            }

            "list_dir" -> {
                val path = a.optString("path", ".")
                val dir = find(path)?.takeIf { it.dir } ?: throw Fail("not a directory: $path")
                // Folders sort first because false orders before true, then entries sort by name.
                // Only the first 500 are listed.
                val kids = children(dir.id).sortedWith(compareBy({ !it.dir }, { it.name }))
                kids.take(500).joinToString("\n") { if (it.dir) "${it.name}/" else it.name }
                    .ifEmpty { "(empty)" }
                    .let { if (kids.size > 500) "$it\n... [${kids.size - 500} more]" else it }
            }

            "glob" -> {
                val path = a.optString("path", ".")
                val base = find(path)?.takeIf { it.dir } ?: throw Fail("not a directory: $path")
                // The normalized request path is prefixed to each hit, so results read relative to
                // the opened folder, while the pattern is matched relative to base.
                val prefix = parts(path).joinToString("/")
                // The pattern is matched against paths relative to the searched
                // folder, so a leading '/' is dropped.
                val pat = a.getString("pattern").trim().trimStart('/')
                val re = globRegex(pat)
                val hits = ArrayList<String>()
                walk(base, "", System.currentTimeMillis() + 20_000) { rel, _ ->
                    if (re.matches(rel)) hits.add(if (prefix.isEmpty()) rel else "$prefix/$rel")
                    // Returning false at 500 hits stops the walk.
                    hits.size < 500
                }
                hits.sorted().joinToString("\n").ifEmpty { "(no matches)" }
            }

            "grep" -> {
                val path = a.optString("path", ".")
                val node = find(path) ?: throw Fail("no such path: $path")
                val prefix = parts(path).joinToString("/")
                val pat = a.getString("pattern")
                val flags = if (a.optBoolean("ignore_case", false)) setOf(RegexOption.IGNORE_CASE) else emptySet()
                val re = try { Regex(pat, flags) } catch (e: Exception) { throw Fail("bad pattern: ${e.message}") }
                val hits = ArrayList<String>()
                fun scan(rel: String, n: Node): Boolean {
                    // Files over 512,000 bytes are skipped without notice, and so are files
                    // readText rejects, such as non-UTF-8 files.
                    if (n.size > 512_000) return true
                    val text = try { readText(n, rel) } catch (f: Fail) { return true }
                    text.lineSequence().forEachIndexed { i, l ->
                        if (hits.size < 300 && re.containsMatchIn(l))
                            // Line numbers are 1-based, and each line's text is cut to 300 chars.
                            // Collection stops at 300 hits.
                            hits.add("$rel:${i + 1}:${l.take(300)}")
                    }
                    return hits.size < 300
                }
                if (node.dir) walk(node, prefix, System.currentTimeMillis() + 20_000) { r, n -> scan(r, n) }
                else scan(prefix, node)
                hits.joinToString("\n").ifEmpty { "(no matches)" }
            }

            else -> throw Fail("this tool does not exist on the phone: $name")
        }
        // MAX_OUT counts chars. It applies to every tool's output.
        return if (out.length > MAX_OUT) out.take(MAX_OUT) + "\n... [output cut]" else out
    }

    /**
     * Its message is shown to the caller after "error: ".
     */
    class Fail(message: String) : Exception(message)

    /**
     * size is 0 when the provider reports none and for folders created by writeText.
     */
    private class Node(val id: String, val name: String, val dir: Boolean, val size: Long)

    companion object {
        /** Tools that change files. */
        val CHANGING: Set<String> = setOf("write_file", "edit_file")
        private const val MAX_FILE = 1_000_000
        private const val MAX_LINES = 2_000
        private const val MAX_OUT = 30_000
        private const val MAX_NODES = 6_000

        /**
         * Matched by exact folder name, and only in walk. find and list_dir still reach these
         * folders.
         */
        private val SKIP = setOf(".git", "node_modules", ".gradle", "build",
            "__pycache__", ".venv", "venv")
    }
}
