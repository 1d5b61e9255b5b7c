/*
 * Reads and rewrites the Info.plist inside a macOS app bundle's Contents folder. Every public
 * entry point first parses the file through openInfoPlist, which builds a DOM with getDocBuilder
 * and checks that the root is plist. findKeys then finds key elements by their text, and the value
 * is taken from the string element that follows. patchPlist removes the matched key/value pairs,
 * appends new ones to the last top-level dict and writes the document back over the same file,
 * while readPlist and resolveExecutablePath only read. The companion keeps no state, so calls need
 * no particular order.
 */
package com.jetbrains.toolbox

import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Provides helper functions for working with plists that configure darwin apps (Info.plist).
 */
internal class PlistHelper {
    /**
     * Values that patchPlist writes: bundleIdentifier gets the prefix "com.jetbrains.", version
     * fills both version keys, and targetLocation is stored under JetBrainsToolboxVersion.
     */
    internal data class PListUpdate(
        val bundleName: String,
        val bundleIdentifier: String,
        val version: String,
        val targetLocation: String,
        val iconFilePath: String
    )

    /**
     * Result of readPlist: the bundle's absolute path, and the icon path that was found or the
     * default one.
     */
    internal data class PListParsed(
        val targetLocation: String,
        val iconFilePath: String,
    )

    companion object {


        /**
         * Parses bundlePath/Contents/Info.plist. Any parse or I/O failure is reported through
         * errorResult with the path and the cause's message, and a root element other than plist
         * is reported the same way.
         */
        private fun openInfoPlist(bundlePath: File): Document {
            val infoPlistStringPath = getInfoPlistPath(bundlePath)
            val errorMessage = "Can't open specified Info.plist file: $infoPlistStringPath"

            val doc = try {
                val db = getDocBuilder()
                db.parse(infoPlistStringPath)
            } catch (e: Throwable) {
                errorResult(errorMessage + "\n" + e.message, e)
            }

            val tagName = doc.documentElement.tagName
            if (tagName != "plist") {
                errorResult("Wrong root element json: $tagName")
            }
            return doc

        }

        /**
         * Serializes with indentation. Copying the parsed DOCTYPE's public and system ids keeps
         * the plist DOCTYPE line, which an identity transformer does not emit unless these
         * properties are set.
         */
        private fun writeToFile(doc: Document, file: File) {
            val transformer = TransformerFactory.newInstance().newTransformer()
            transformer.setOutputProperty(OutputKeys.INDENT, "yes")
            doc.doctype?.let {
                transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, it.publicId)
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, it.systemId)
            }
            // use closes the output stream even when transform throws.
            file.outputStream().use { transformer.transform(DOMSource(doc), StreamResult(it)) }
        }

        private fun getInfoPlistPath(bundlePath: File) =  bundlePath / "Contents/Info.plist"

        /**
         * Visits every dict anywhere under the root and every key element beneath it, matching the
         * key text exactly. Only one element per name is kept, the last one assigned in traversal
         * order.
         */
        private fun findKeys(doc: Document, keysToFind: Set<String>): Map<String, Element> {
            val foundElements = mutableMapOf<String, Element>()
            val dicts = doc.documentElement.getElementsByTagName("dict")
            for (i in 0 until dicts.length) {
                val node = dicts.item(i)
                if (node is Element) {
                    val keys = node.getElementsByTagName("key")
                    for (j in 0 until keys.length) {
                        val subnode = keys.item(j)
                        if (subnode is Element) {
                            val name = subnode.textContent
                            if (name in keysToFind) {
                                foundElements[name] = subnode
                            }
                        }
                    }
                }
            }
            return foundElements
        }


        fun patchPlist(path: File, update: PListUpdate) {
            val xmlDoc = openInfoPlist(path)

            for ((_, node) in findKeys(xmlDoc, setOf( "CFBundleName",  "CFBundleIconName", "CFBundleIdentifier",
                "CFBundleVersion", "CFBundleShortVersionString", "CFBundleDisplayName", "CFBundleIconFile"))) {
                // The value element is removed before its key, and both are removed from the key's
                // own parent rather than from a fixed dict.
                val dict = node.parentNode
                dict.removeChild(node.nextSiblingElement("string"))
                dict.removeChild(node)
            }

            // Only direct children of the root are checked. If there is no dict, a new empty one
            // is appended to the root so the pairs below still have a home.
            val dict = xmlDoc.documentElement.lastChildElement("dict")
                ?: xmlDoc.documentElement.appendChild(xmlDoc.createElement("dict")) as Element


            // Each pair is appended as a key element followed by a string element, the layout that
            // findKeys and nextSiblingElement expect when reading.
            dict.appendChild(xmlDoc.createElement("key")).appendChild(xmlDoc.createTextNode("CFBundleName"))
            dict.appendChild(xmlDoc.createElement("string")).appendChild(xmlDoc.createTextNode(update.bundleName))

            dict.appendChild(xmlDoc.createElement("key")).appendChild(xmlDoc.createTextNode("CFBundleIdentifier"))
            // Example: a bundleIdentifier of "foo" is written as "com.jetbrains.foo".
            dict.appendChild(xmlDoc.createElement("string")).appendChild(xmlDoc.createTextNode("com.jetbrains.${update.bundleIdentifier}"))

            dict.appendChild(xmlDoc.createElement("key")).appendChild(xmlDoc.createTextNode("CFBundleVersion"))
            dict.appendChild(xmlDoc.createElement("string")).appendChild(xmlDoc.createTextNode(update.version))

            dict.appendChild(xmlDoc.createElement("key")).appendChild(xmlDoc.createTextNode("CFBundleShortVersionString"))
            dict.appendChild(xmlDoc.createElement("string")).appendChild(xmlDoc.createTextNode(update.version))

            dict.appendChild(xmlDoc.createElement("key")).appendChild(xmlDoc.createTextNode("CFBundleDisplayName"))
            dict.appendChild(xmlDoc.createElement("string")).appendChild(xmlDoc.createTextNode(update.bundleName))

            dict.appendChild(xmlDoc.createElement("key")).appendChild(xmlDoc.createTextNode("CFBundleIconFile"))
            dict.appendChild(xmlDoc.createElement("string")).appendChild(xmlDoc.createTextNode(update.iconFilePath))

            dict.appendChild(xmlDoc.createElement("key")).appendChild(xmlDoc.createTextNode("JetBrainsToolboxVersion"))
            dict.appendChild(xmlDoc.createElement("string")).appendChild(xmlDoc.createTextNode(update.targetLocation))

            // Overwrites the same Info.plist that openInfoPlist parsed.
            writeToFile(xmlDoc, getInfoPlistPath(path))
        }

        /**
         * Starts from defaults: the toolbox.icns under the application directory's Resources, and
         * the bundle's absolute path as targetLocation. Only CFBundleIconFile can replace the
         * icon, and targetLocation is never changed.
         */
        fun readPlist(path: File): PListParsed {
            var iconPath: String= (StandardPaths.applicationDir / "Resources/toolbox.icns").absolutePath
            var targetLocation: String= path.absolutePath

            val xmlDoc = openInfoPlist(path)

            // The map has at most one entry here, so skipping it with continue has the same effect
            // as break, and the default icon is kept.
            for ((name, node) in findKeys(xmlDoc, setOf("CFBundleIconFile"))) {
                if (name != "CFBundleIconFile") continue
                val candidate = node.nextSiblingElement("string")?.textContent
                // A missing string value gives null, and null compared with true fails, so it is
                // skipped too. A value such as "AppIcon" with no extension is also rejected.
                if (candidate?.endsWith(".icns") != true) {
                    Logger.debug("Bundle resource file specified in Info.plist isn't an icns icon: $candidate")
                        continue
                }

                // The value is resolved inside Contents/Resources, so "app.icns" becomes
                // <bundle>/Contents/Resources/app.icns.
                val file = path / "Contents/Resources/$candidate"
                if (!file.isFile) {
                    Logger.debug("Icon file not found at the location specified by Info.plist: $file")
                    continue
                }

                Logger.debug("Found icon at: $file")
                iconPath =  file.absolutePath
                break
            }

            return PListParsed(
                targetLocation,
                iconPath,

                )
        }



        private fun getDocBuilder(): DocumentBuilder {
            val df = DocumentBuilderFactory.newInstance()
            // Namespace awareness affects only how elements are parsed, and plist keys are matched
            // by tag name alone.
            df.isNamespaceAware = true
            df.setFeature("http://apache.org/xml/features/disallow-doctype-decl", false)
            // Plists carry a DOCTYPE, so it stays allowed, but external entities and DTDs are never resolved
            df.setFeature("http://xml.org/sax/features/external-general-entities", false)
            df.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            df.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            return df.newDocumentBuilder()
        }

        /**
         * Returns file object from CFBundleExecutable property in Info.plist file contained in the folder.
         * @return null if the property is missing or if the file doesn't exist in expected location or isn't executable.
         */
        fun resolveExecutablePath(appDirectory: File): File? {
            val doc = openInfoPlist(appDirectory)

            val node = findKeys(doc, setOf("CFBundleExecutable"))["CFBundleExecutable"] ?: return null
            val executablePathName = node.nextSiblingElement("string")?.textContent

            // An empty name also returns null, so the Contents/MacOS directory itself is never
            // returned.
            if (executablePathName.isNullOrEmpty()) return null

            val executable = appDirectory / "Contents/MacOS/$executablePathName"
            Logger.debug("Calling expectedExecutableFileResolve for " + executable.absolutePath)
            // The existence check comes first, and canExecute then tests whether this JVM process
            // may execute the file.
            if (!executable.exists()) return null

            return if (executable.canExecute()) executable else null
        }

         /**
          * Walks forward starting from the receiver itself and passes over non-element siblings
          * such as whitespace text. Example: a key, then a newline text node, then a string
          * returns that string. Called with the receiver's own tag, it returns the receiver.
          */
         private fun Element.nextSiblingElement(name: String) : Element? {
            var node: Node? = this
            while (node != null) {
                if ((node as? Element)?.tagName == name) return node as Element
                else node = node.nextSibling
            }
            return null
        }

         /**
          * Looks only at direct children, from last to first, so with two dict children the second
          * is returned.
          */
         private fun Element.lastChildElement(name: String) : Element?{
            for (i in childNodes.length - 1 downTo 0) {
                val node = childNodes.item(i)
                if ((node as? Element)?.tagName == name) return node as Element
            }
            return null
        }



    }
}
