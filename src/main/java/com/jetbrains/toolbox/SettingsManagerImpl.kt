/*
 * Keeps the application's SelfSettings in a MutableStateFlow that is loaded from a JSON file at
 * construction and written back to that file whenever the flow emits. Loading first tries a strict
 * decode of the whole file. If that fails, the file is backed up and each section is rebuilt on
 * its own from the raw JSON tree through getNodeSafe and loadSafe, so one malformed section falls
 * back to its defaults without discarding the rest. The proxy password is kept in the keychain
 * rather than in the settings object. JSON keys, keychain keys and log texts are read by index
 * from a string table that the companion object builds once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.InternalSettings
import com.jetbrains.toolbox.datamodel.JetBrainsAccountSettings
import com.jetbrains.toolbox.datamodel.NetworkSettings
import com.jetbrains.toolbox.datamodel.OrderingSettings
import com.jetbrains.toolbox.datamodel.ProjectSettings
import com.jetbrains.toolbox.datamodel.ProxyAuthSettings
import com.jetbrains.toolbox.datamodel.ProxySettings
import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.ShellScriptsSettings
import com.jetbrains.toolbox.datamodel.StatisticsSettings
import com.jetbrains.toolbox.datamodel.ToolsSettings
import com.jetbrains.toolbox.datamodel.UISettings
import com.jetbrains.toolbox.datamodel.UpdateSettings
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.i18n.setupLocale
import com.jetbrains.toolbox.manager.StorageManager

import java.io.File

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

import org.tinylog.kotlin.Logger

/**
 * The coroutineContext defaults to a SupervisorJob on Dispatchers.IO, so a failed save in the
 * collector launched from init does not cancel the scope.
 */
class SettingsManagerImpl(val settingsFile: File, val storage: StorageManager, val keychain: Keychain, private val myShellPathsResolver: OSShellLaunchersPathResolver = OSShellLaunchersPathResolver(), override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + loggingCoroutineExceptionHandler) : SettingsManager {
    /**
     * Must stay above the settings initializer. loadSettingsOnStart may create the file, and this
     * check has to see the state from before that.
     */
    override val isFirstRun: Boolean = !settingsFile.exists()

    /**
     * Property initializers and init blocks run in declaration order. This line must come before
     * the init block, or the collector would read an uninitialized flow.
     */
    override val settings = MutableStateFlow(loadSettingsOnStart())

    /**
     * On a first run (no firstRunDate in storage), nothing is collected, so changes to settings
     * are neither saved nor applied to the locale.
     */
    init {
        if (storage.storage.value.firstRunDate != null) {
            launch {
                // StateFlow replays its current value to a new collector. The freshly loaded
                // settings are therefore written back to disk once right away, and then again
                // after every distinct update, since equal values are conflated.
                settings.collect {
                    saveSettings()
                    // The locale is reset only when it differs from the active one. Most updates
                    // do not touch the language and cause no locale setup.
                    val newLocale = settings.value.ui.language.locale
                    if (i18n.locale != newLocale) {
                        setupLocale(newLocale)
                    }
                }
            }
        }
    }

    override val proxyCredentialsRequired = Signal<String>()

    val modalActionProgress = Signal<String>()
    val modalActionFinished = Signal<Unit>()

    override var proxyPassword: String
        get() {
            // A missing keychain entry reads as an empty string, so callers never see null.
            return keychain.fetchFromKeychain(decodedStrings[6]) ?: ""
        }
        set(pass) {
            keychain.writeToKeychain(decodedStrings[3], pass)
        }

    /**
     * Returns null whenever shell scripts are disabled. Otherwise it returns the folder configured
     * in settings, or the resolver's folder when none is set.
     */
    fun getShellLinksFolderOrDefault(): String? {
        val currentSt = settings.value
        val shouldCheckForConflicts = currentSt.shellScripts.enabled;
        if (!shouldCheckForConflicts) {
            return null;
        }

        var shellLinksTargetFolder = settings.value.getShellLinksFolder();

        if (shellLinksTargetFolder == null) {
            shellLinksTargetFolder = myShellPathsResolver.resolveShellLinksTargetFolder();
        }

        return shellLinksTargetFolder
    }

    override val onProxyCredentialsRequired: Slot<String>
        get() = proxyCredentialsRequired.slot

    override val onModalActionProgress: Slot<String>
        get() = modalActionProgress.slot

    override val onModalActionFinished: Slot<Unit>
        get() = modalActionFinished.slot

    /**
     * Builds the initial flow value. Any failure here ends in default settings rather than an
     * exception, so construction cannot fail on a bad file.
     */
    private fun loadSettingsOnStart(): SelfSettings {
        // Without a firstRunDate, the file is neither read nor created, and defaults are returned.
        if (storage.storage.value.firstRunDate == null) {
            return SelfSettings();
        }
        return try {
            // A missing or zero-length file is first filled with fixed text from the table, so
            // loadSettings always has content to parse.
            if (!settingsFile.exists()) {
                Logger.warn("$settingsFile" + decodedStrings[13]);
                settingsFile.writeText(decodedStrings[16]);
            } else if (settingsFile.length() == 0L) {
                Logger.warn("$settingsFile" + decodedStrings[10]);
                settingsFile.writeText(decodedStrings[4]);
            }
            loadSettings();
        } catch (e: Throwable) {
            Logger.error(e, decodedStrings[8]);
            SelfSettings();
        }
    }

    /**
     * Strict path first. Only when decoding the whole file throws does it fall back to per-section
     * recovery.
     */
    private fun loadSettings(): SelfSettings = try {
        SelfSettings.parser.decodeFromString(SelfSettings.serializer(), settingsFile.readText());
    } catch (t: Throwable) {
        Logger.error(decodedStrings[25] + t.message);
        // The backup is taken before recovery, and later saves overwrite the settings file with
        // the recovered values.
        settingsFile.copyTo(File("${settingsFile.absolutePath}.bak"), overwrite = true); // save a copy of the settings
        // If the text is not even valid JSON, an empty object is passed, so every section takes
        // its defaults.
        loadSettingsSafe(try {
            SelfSettings.parser.parseToJsonElement(settingsFile.readText())
        } catch (e1: Throwable) {
            JsonObject(emptyMap())
        });
    }

    /**
     * A root that parses as something other than an object, such as an array or number, gives
     * plain defaults. Otherwise each field is read on its own, and a bad value falls back without
     * affecting its neighbours.
     */
    private fun loadSettingsSafe(jsonSt: JsonElement): SelfSettings {
        if (jsonSt !is JsonObject) {
            return SelfSettings();
        }
        // Each project entry is decoded separately with no path nodes, so loadSafe decodes the
        // whole entry object. One broken project becomes a default ProjectSettings instead of
        // dropping the map.
        val projects = loadSafe(jsonSt, MapSerializer(String.serializer(), JsonObject.serializer()), decodedStrings[29]).map {
            it.key to loadSafe(it.value, ProjectSettings.serializer())
        }.toMap().toMutableMap();

        val typeNodes = arrayOf(decodedStrings[32], decodedStrings[33]);
        // A present node goes through decodeProxyType. A node that is not a primitive makes
        // jsonPrimitive throw, and the catch retries with JsonNull. A missing node also reaches
        // JsonNull, whose null content yields ProxyType.DISABLED without logging.
        val type: ProxyType = getNodeSafe(jsonSt, typeNodes)?.run {
            try {
                decodeProxyType(this.jsonPrimitive, decodedStrings[37]);
            } catch (e: Throwable) {
                Logger.debug(decodedStrings[26] + typeNodes.joinToString(".") + decodedStrings[39] + e.message);
                decodeProxyType(JsonNull, decodedStrings[37]);
            }
        } ?: decodeProxyType(JsonNull, decodedStrings[18]);

        val internal = loadSafe(jsonSt, InternalSettings.serializer(), decodedStrings[9]);
        
        val enabledNodes = arrayOf(decodedStrings[7]);
        // Defaults to true when the node is missing, is not a boolean, or is an object or array.
        // JsonNull.booleanOrNull is always null, so every fallback lands on true.
        val enabled: Boolean = getNodeSafe(jsonSt, enabledNodes)?.run {
            try {
                this.jsonPrimitive.booleanOrNull ?: true
            } catch (e: Throwable) {
                Logger.debug(decodedStrings[26] + enabledNodes.joinToString(".") + decodedStrings[39] + e.message);
                JsonNull.booleanOrNull ?: true
            }
        } ?: JsonNull.booleanOrNull ?: true;

        val dirNodes = arrayOf(decodedStrings[41]);
        val installLocation: String? = getNodeSafe(jsonSt, dirNodes)?.run {
            try {
                this.jsonPrimitive.contentOrNull
            } catch (e: Throwable) {
                Logger.debug(decodedStrings[26] + dirNodes.joinToString(".")  + decodedStrings[39] + e.message);
                JsonNull.contentOrNull;
            }
        } ?: JsonNull.contentOrNull;

        val themeNodes = arrayOf(decodedStrings[11]);
        // The theme falls back to 2 in the same way. For example, a string value "dark" has a null
        // intOrNull and gives 2.
        val theme: Int = getNodeSafe(jsonSt, themeNodes)?.run {
            try {
                this.jsonPrimitive.intOrNull ?: 2
            } catch (e: Throwable) {
                Logger.debug(decodedStrings[26] + themeNodes.joinToString(".") + decodedStrings[39] + e.message);
                JsonNull.intOrNull ?: 2
            }
        } ?: JsonNull.intOrNull ?: 2;
        val toolbarOrdering = loadSafe(jsonSt, OrderingSettings.serializer(), decodedStrings[19]);

        val serverAddressNodes = arrayOf(decodedStrings[38], decodedStrings[40]);
        // serverAddress and username follow the same pattern, defaulting to an empty string rather
        // than null.
        val serverAddress = getNodeSafe(jsonSt, serverAddressNodes)?.run {
            try {
                this.jsonPrimitive.contentOrNull ?: ""
            } catch (e: Throwable) {
                Logger.debug(decodedStrings[26] + serverAddressNodes.joinToString(".") + decodedStrings[39] + e.message);
                JsonNull.contentOrNull ?: ""
            }
        } ?: JsonNull.contentOrNull ?: "";

        val usernameNodes = arrayOf(decodedStrings[38], decodedStrings[5])
        val username = getNodeSafe(jsonSt, usernameNodes)?.run {
            try {
                this.jsonPrimitive.contentOrNull ?: ""
            } catch (e: Throwable) {
                Logger.debug(decodedStrings[26] + usernameNodes.joinToString(".") + decodedStrings[39] + e.message);
                JsonNull.contentOrNull ?: ""
            }
        } ?: JsonNull.contentOrNull ?: "";

        val portNodes = arrayOf(decodedStrings[38], decodedStrings[27]);
        val port = getNodeSafe(jsonSt, portNodes)?.run {
            try {
                // A port given as the number 8080 or as the string "8080" gives 8080. Anything
                // unparsable, or a missing node, gives 0.
                this.jsonPrimitive.portOf()
            } catch (e: Throwable) {
                Logger.debug(decodedStrings[26] + portNodes.joinToString(".") + decodedStrings[39] + e.message);
                JsonNull.portOf()
            }
        } ?: JsonNull.portOf();

        // Passes two nodes, so the auth object is looked up nested under the proxy object rather
        // than at the root.
        val proxyAuthSettings = loadSafe(jsonSt, ProxyAuthSettings.serializer(), decodedStrings[38], decodedStrings[14]);
        // enabled starts as false here and is overwritten below only when the file holds an
        // explicit boolean.
        val proxySettings = ProxySettings(type, false, serverAddress, username, port, proxyAuthSettings)

        val proxyEnabledNodes = arrayOf(decodedStrings[38], decodedStrings[30]);
        val proxyEnabled: Boolean? = getNodeSafe(jsonSt, proxyEnabledNodes)?.run {
            try {
                this.jsonPrimitive.booleanOrNull
            } catch (e: Throwable) {
                Logger.debug(decodedStrings[26] + proxyEnabledNodes.joinToString(".") + decodedStrings[39] + e.message);
                JsonNull.booleanOrNull
            }
        } ?: JsonNull.booleanOrNull;
        // A null result (a missing or non-boolean value) leaves the false set at construction.
        if (proxyEnabled != null) {
            proxySettings.enabled = proxyEnabled;
        }

        val shellScriptSettings = loadSafe(jsonSt, ShellScriptsSettings.serializer(), decodedStrings[2]);
        val statistics = loadSafe(jsonSt, StatisticsSettings.serializer(), decodedStrings[20]);
        val network = loadSafe(jsonSt, NetworkSettings.serializer(), decodedStrings[34]);
        val ui = loadSafe(jsonSt, UISettings.serializer(), decodedStrings[36]);
        val tools = loadSafe(jsonSt, ToolsSettings.serializer(), decodedStrings[21]);
        val update = loadSafe(jsonSt, UpdateSettings.serializer(), decodedStrings[1]);
        val jetBrainsAccountSettings = loadSafe(jsonSt, JetBrainsAccountSettings.serializer(), decodedStrings[12]);

        return SelfSettings(
                internal,
                enabled,
                installLocation,
                theme,
                toolbarOrdering,
                projects,
                proxySettings,
                shellScriptSettings,
                statistics,
                network,
                ui,
                tools,
                update,
                jetBrainsAccountSettings
        );
    }

    /**
     * Decodes the object found at the node path, or an empty object when the path is missing or
     * leads to a non-object. Both fallbacks rely on the serializer accepting an empty object and
     * filling in its defaults.
     */
    private fun <T> loadSafe(json: JsonObject, serializer: KSerializer<T>, vararg nodes: String): T = try {
        SelfSettings.parser.decodeFromJsonElement(serializer, getNodeSafe(json, nodes) as? JsonObject ?: JsonObject(emptyMap()));
    } catch (e: Throwable) {
        Logger.debug(decodedStrings[17] + nodes.joinToString("."));
        SelfSettings.parser.decodeFromJsonElement(serializer, JsonObject(emptyMap()));
    }

    private fun <T> safePrimitiveAt(json: JsonObject, nodes: Array<String>, mapper: (p: JsonPrimitive) -> T): T {
        val node = getNodeSafe(json, nodes) ?: return mapper(JsonNull);
        return try {
            mapper(node.jsonPrimitive);
        } catch (e: Throwable) {
            Logger.debug(decodedStrings[35] + nodes.joinToString(".") + decodedStrings[0] + e.message);
            mapper(JsonNull);
        }
    }

    /**
     * Walks the path one key at a time. A missing key makes the element null, and the next step
     * stops on it. An empty path returns json itself.
     */
    private fun getNodeSafe(json: JsonObject, nodes: Array<out String>): JsonElement? {
        var currentElement: JsonElement? = json;
        for (name in nodes) {
            // When an intermediate value is not an object, the walk stops and returns that value,
            // not null. For example, with path [a, b] and a = 5, the result is the primitive 5,
            // and callers must handle that case.
            if (currentElement !is JsonObject) {
                break;
            }
            currentElement = currentElement[name];
        }
        return currentElement;
    }

    /**
     * Writes with diskWriter, which may be configured differently from the parser used for
     * reading.
     */
    fun serializeSettings(): String =
            SelfSettings.diskWriter.encodeToString(SelfSettings.serializer(), settings.value);

    /**
     * Replaces the whole file with the current flow value on each call. It runs on the collector's
     * IO dispatcher.
     */
    private fun saveSettings() {
        // On Windows, Win32Integration.setFileAttributesNormal is called on the file before
        // writeText overwrites it.
        if (OS.isWindows()) {
            Win32Integration.setFileAttributesNormal(settingsFile);
        }
        settingsFile.writeText(serializeSettings());
    }

    /**
     * Returns DISABLED for null or empty content and for any decode failure. Only the failure case
     * logs, prefixed by loggerWarning.
     */
    private fun decodeProxyType(primitive: JsonPrimitive, loggerWarning: String) = try {
        val content = primitive.contentOrNull;
        // The content is decoded through jsonx as a JSON document of its own, not taken as a raw
        // enum name.
        if (content == null || content.isEmpty()) ProxyType.DISABLED else jsonx.decodeFromString(ProxyType.serializer(), primitive.content);
    } catch (e: Throwable) {
        Logger.warn(loggerWarning + e.message);
        ProxyType.DISABLED;
    }

    /**
     * JsonNull has null content, so it falls through both attempts to 0.
     */
    private fun JsonPrimitive.portOf(): Int =
            this.intOrNull ?: this.contentOrNull?.toIntOrNull() ?: 0;

    companion object {
        /**
         * Built once when the companion is initialized. Every index used in the class must be
         * below 42.
         */
        private val decodedStrings = decodeAll();

        // The string table is packed as length-prefixed entries in two blocks,
        // the first decoded with key 81 and the second with key 118.
        @Suppress("UNCHECKED_CAST")
        private fun decodeAll(): Array<String> {
            // The total number of entries in both blocks together must equal this count. Otherwise
            // the array overflows, or nulls remain that the final cast does not check.
            val objectCount = 42;
            val decodedStrings = arrayOfNulls<String>(objectCount);
            var index = 0;
            var packed = "Rm\u0006\u001D={Q.X\u000C\u001B%z\\6nw\u001A\$oD)\u000E\u0018?pH#\u0010d\u0009>lG5Op\u0002\u00130\u0010\u000B\"qV3Za\u001A,kY5SA\u001A!\u000E\u0018?pH#\u0010d\u0009>lG5Op\u0009\u00098k_)Iu\u001A9\u0018+,q^5I4\u0004\"~TzI|\u000DmlU.I}\u0006*l\u0008\u0001#kU(Su\u0004\u001FH\$l\u0010?Pd\u001C43\u0010-O}\u001C\$qWzI|\u000Dm{U<\\a\u00049l\u0005\u001C%z]?\u0010\u0002(kR(\\}\u0006>^S9Ra\u00069%H)pU)\u001Dz\u00079?U\"Tg\u001Ca?G(T`\u0001#x\u0010.UqH)zV;Hx\u001C>\u0004\u00098kX\u0001\u0000\u0002\u00130!+,q^5I4\u0004\"~TzI|\u000DmlU.I}\u0006*l\u0010)Xw\u001C\$p^z\u001C+,q^5I4\u001A(~TzI|\u000DmoB5EmH9f@?\u00074\u0008\u0007?{U(Tz\u000F\u000A\u001B9~D3N`\u0001.l";
            var packedLength = "Rm\u0006\u001D={Q.X\u000C\u001B%z\\6nw\u001A\$oD)\u000E\u0018?pH#\u0010d\u0009>lG5Op\u0002\u00130\u0010\u000B\"qV3Za\u001A,kY5SA\u001A!\u000E\u0018?pH#\u0010d\u0009>lG5Op\u0009\u00098k_)Iu\u001A9\u0018+,q^5I4\u0004\"~TzI|\u000DmlU.I}\u0006*l\u0008\u0001#kU(Su\u0004\u001FH\$l\u0010?Pd\u001C43\u0010-O}\u001C\$qWzI|\u000Dm{U<\\a\u00049l\u0005\u001C%z]?\u0010\u0002(kR(\\}\u0006>^S9Ra\u00069%H)pU)\u001Dz\u00079?U\"Tg\u001Ca?G(T`\u0001#x\u0010.UqH)zV;Hx\u001C>\u0004\u00098kX\u0001\u0000\u0002\u00130!+,q^5I4\u0004\"~TzI|\u000DmlU.I}\u0006*l\u0010)Xw\u001C\$p^z\u001C+,q^5I4\u001A(~TzI|\u000DmoB5EmH9f@?\u00074\u0008\u0007?{U(Tz\u000F\u000A\u001B9~D3N`\u0001.l".length;
            var entryLength = 2;
            // pos starts at -1 because each pass first steps over a length character. With
            // entryLength 2, the first entry is chars 0 to 1, its length char is at 2, and the
            // next entry starts at 3.
            var pos = -1;
            var xorKey = 81;
            var inSecondBlock = false;
            while (true) {
                pos += 1;
                // index keeps counting across both blocks, so entries of the second block follow
                // those of the first in the same array.
                decodedStrings[index++] = packed.substring(pos, pos + entryLength).orEncrypt(xorKey);
                pos += entryLength;
                // Once pos reaches the end of a block, there is no further length char. The loop
                // switches to the second block once and stops after it.
                if (pos < packedLength) {
                    entryLength = packed[pos].code;
                    continue;
                }
                if (inSecondBlock) {
                    break;
                }
                // The second block resets pos and uses its own leading entry length and key,
                // exactly like the first pass.
                packed = ";\u0005W{\u000E\u0001'\u0001'\u0001'<\u000C\u000BVy\u0012n\u0013?\u000BJd\u0018:G'\u000F\u0018d\u0018nG&\u0004_dQ:_ \u000B\\~\u0013}\u0013;\u0002]z]iV,\u001EQx\u0013:Q6JKr\u001EnZ \u0004\u00027\u001E\u000C\u000BVy\u0012n\u0013=\u000FYs]n[*JKr\u0009nZ!\u000DK7\u0013uW*J\u0004?\u0005Jc\u0001'\u0008?\u0018W}\u0018yG<\u0007*\u0004Yu\u0011\u007FW\u0001'\u0005?\u0018Wo\u0004\u0004;\u0013Hr\u0007!\u000FL`\u0012hX\u001E\u000C\u000BVy\u0012n\u0013=\u000FYs]n[*JKr\u0009nZ!\u000DK7\u0013uW*J\u0002:\u0003\u0014\u001A\u0004Sy\u0012m]o\u001AJx\u0005c\u0013;\u0013HrG:\u0005?\u0018Wo\u0004\u0002uJ\u0004'\u0005Kc\u0010&\u0004Kc\u001Cv_\u0010\u0006Wt\u001CnZ \u0004";
                packedLength = ";\u0005W{\u000E\u0001'\u0001'\u0001'<\u000C\u000BVy\u0012n\u0013?\u000BJd\u0018:G'\u000F\u0018d\u0018nG&\u0004_dQ:_ \u000B\\~\u0013}\u0013;\u0002]z]iV,\u001EQx\u0013:Q6JKr\u001EnZ \u0004\u00027\u001E\u000C\u000BVy\u0012n\u0013=\u000FYs]n[*JKr\u0009nZ!\u000DK7\u0013uW*J\u0004?\u0005Jc\u0001'\u0008?\u0018W}\u0018yG<\u0007*\u0004Yu\u0011\u007FW\u0001'\u0005?\u0018Wo\u0004\u0004;\u0013Hr\u0007!\u000FL`\u0012hX\u001E\u000C\u000BVy\u0012n\u0013=\u000FYs]n[*JKr\u0009nZ!\u000DK7\u0013uW*J\u0002:\u0003\u0014\u001A\u0004Sy\u0012m]o\u001AJx\u0005c\u0013;\u0013HrG:\u0005?\u0018Wo\u0004\u0002uJ\u0004'\u0005Kc\u0010&\u0004Kc\u001Cv_\u0010\u0006Wt\u001CnZ \u0004".length;
                entryLength = 5;
                pos = -1;
                xorKey = 118;
                inSecondBlock = true;
            }

            // The unchecked cast holds only if the loop filled all 42 slots.
            return decodedStrings as Array<String>;
        }

        /**
         * Each char is XORed with the key combined with a mask chosen by its position mod 7. For
         * example, the char at index 8 uses mask 28, since 8 % 7 is 1.
         */
        private fun String.decrypt(xor: Int): String {
            val mutB = this.toCharArray();
            // single-character entries carry an extra mask
            if (mutB.size < 2) {
                mutB[0] = (mutB[0].code xor 69).toChar();
            }
            for (ndx in mutB.indices) {
                mutB[ndx] = (mutB[ndx].code xor (xor xor (when (ndx % 7) {
                    0 -> 57
                    1 -> 28
                    2 -> 78
                    3 -> 97
                    4 -> 11
                    5 -> 108
                    else -> 69
                }))).toChar()
            }
            return mutB.concatToString();
        }

        /**
         * Non-empty results are interned, so equal table entries share one String instance. An
         * empty result is returned as it is.
         */
        private fun String.orEncrypt(xor: Int): String {
           val r = this.decrypt(xor);
           return if (r.isEmpty()) r else r.intern();
        }
    }
}
