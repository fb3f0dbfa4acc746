package com.jalnevia.strata.identity

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.google.gson.JsonObject
import com.jalnevia.strata.backup.BackupConfigStore
import com.jalnevia.strata.backup.BackupRunner
import com.jalnevia.strata.backup.DestinationConfig
import com.jalnevia.strata.data.AppSettings
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.nativebridge.NbJsonClient
import java.io.File
import java.util.UUID

/**
 * The device-identity logic: deciding (see [DeviceIdentity]), minting, adopting, and reading and writing the restore hint.
 */
class DeviceIdentityChecker(context: Context) {
    private val app = context.applicationContext
    /**
     * The record and install id live in noBackupFilesDir. Android leaves that directory out of
     * auto backup, so a restored copy arrives without them and its fingerprint or record differs.
     */
    private val noBackup get() = app.noBackupFilesDir
    private val identity = IdentityStore(noBackup)
    private val config = ConfigDeviceIdFile(File(app.filesDir, "backup/config.json"))
    private val hints = RestoreHintFiles(app.filesDir, noBackup)

    /** This install's fingerprint, see [InstallFingerprint]. */
    fun fingerprint(): String = InstallFingerprint.of(
        runCatching {
            // Any failure reading ANDROID_ID yields null instead of aborting the fingerprint.
            Settings.Secure.getString(
                app.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        }.getOrNull(),
        InstallIdStore(noBackup).installId(),
    )

    /**
     * Decides the identity and, when the decision is [IdentityDecision.Record], writes the record.
     */
    fun check(): IdentityDecision {
        val fingerprint = fingerprint()
        val record = identity.read()
        val decision = DeviceIdentity.decide(fingerprint, record, config.read(), hints.read()?.identity)
        if (decision is IdentityDecision.Record) {
            // The handled hint id is carried forward so an adoption already declined or taken is
            // not offered again.
            identity.write(IdentityRecord(decision.deviceId, fingerprint, record?.handledHintDeviceId))
        }
        return decision
    }

    /** The decision as it stands right now, without writing the record. */
    private val decisionNow: IdentityDecision
        get() = DeviceIdentity.decide(fingerprint(), identity.read(), config.read(), hints.read()?.identity)

    /**
     * The device id of the install that left the hint, when that install had another fingerprint.
     */
    fun previousInstallDeviceId(): String? {
        val hint = hints.read() ?: return null
        // A hint without a fingerprint is never treated as coming from another install.
        return if (hint.fingerprint != null && hint.fingerprint != fingerprint()) hint.deviceId else null
    }

    /** Mints a fresh device id and writes it to both the config and the record. */
    fun mintNewDeviceId(): String {
        val deviceId = UUID.randomUUID().toString()
        config.replace(deviceId)
        val record = identity.read()
        // Minting marks the hint's device id as handled, ending any pending adoption offer. With
        // no hint, the earlier handled id is kept.
        identity.write(IdentityRecord(deviceId, fingerprint(), hints.read()?.deviceId ?: record?.handledHintDeviceId))
        return deviceId
    }

    /**
     * Claims a transferred device id at the server, then stores it in the config and the record.
     * Requires a signed-in session.
     */
    fun adopt(deviceId: String) {
        val repository = StrataRepository(app)
        // The session check comes before any network call or local write, so a signed-out call
        // changes nothing.
        val session = repository.currentSession() ?: error("Sign in to Strata first")
        val deviceInfo = BackupRunner(app).deviceInfo()
        NbJsonClient(repository.authedHttpClient(), session.baseUrl).post(
            "backup/devices/adopt.runic",
            JsonObject().apply {
                addProperty("device_id", deviceId)
                addProperty("name", deviceInfo.name)
                addProperty("platform", deviceInfo.platform)
                addProperty("kind", deviceInfo.kind)
                addProperty("manufacturer", deviceInfo.manufacturer)
                addProperty("model", deviceInfo.model)
                addProperty("os_version", deviceInfo.osVersion)
                addProperty("client_version", deviceInfo.clientVersion)
            },
        )
        // The config and record change only after the post returns, so local state follows the
        // server claim.
        config.replace(deviceId)
        // With no hint, the handled id becomes null; mintNewDeviceId keeps the earlier one
        // instead.
        identity.write(IdentityRecord(deviceId, fingerprint(), hints.read()?.deviceId))
    }

    /**
     * Declines an adoption, recording the hint's device id as handled so it is not offered again.
     *
     * With no device id known, an empty one is recorded.
     */
    fun declineAdoption(previousDeviceId: String) {
        val record = identity.read()
        val deviceId = config.read() ?: record?.deviceId
        // Recording previousDeviceId as handled stops decide from offering that adoption again,
        // even with no device id known.
        if (deviceId == null) {
            identity.write(IdentityRecord("", fingerprint(), previousDeviceId))
            return
        }
        identity.write(IdentityRecord(deviceId, fingerprint(), previousDeviceId))
    }

    /** Prefills server and username from the restore hint when the rules ask for it, then marks the hint applied. */
    fun applyRestoreHint(hasSession: Boolean): HintAction {
        val hint = hints.read()
        val action = RestoreHintRules.decide(hint, hasSession, fingerprint(), hints.appliedMarker())
        // The hint must be present here so it can be marked applied. Any other action leaves
        // settings and the marker untouched.
        if (action is HintAction.PrefillSignIn && hint != null) {
            AppSettings(app).apply {
                serverUrl = action.serverUrl
                // A blank username leaves the stored last username as it was.
                if (action.username.isNotBlank()) lastUsername = action.username
            }
            hints.markApplied(hint)
        }
        return action
    }

    /**
     * Writes the restore hint: server, username, device id and name, fingerprint and backup destinations.
     * Returns false without writing while the identity still needs the user's answer.
     */
    fun writeRestoreHint(): Boolean {
        if (DeviceIdentity.asksUser(decisionNow)) return false // Never spread a config that hasn't cleared its own inspection.
        // With no session, server and username come from the last values saved in settings.
        val session = StrataRepository(app).currentSession()
        val settings = AppSettings(app)
        val backupStore = BackupConfigStore(app)
        hints.write(
            RestoreHintData(
                serverUrl = session?.baseUrl ?: settings.serverUrl,
                username = session?.username ?: settings.lastUsername,
                deviceId = config.read(),
                deviceName = deviceName(),
                fingerprint = fingerprint(),
                destinations = backupStore.destinations().map { it.toJson() },
                writtenAtMs = System.currentTimeMillis(),
            )
        )
        return true
    }

    /**
     * The user-set device name where the platform offers one (API 25+), otherwise manufacturer and model.
     */
    private fun deviceName(): String {
        val name = if (Build.VERSION.SDK_INT >= 25) runCatching {
            Settings.Global.getString(
                app.contentResolver,
                Settings.Global.DEVICE_NAME,
            )
        }.getOrNull() else null
        // A blank or missing name falls back to manufacturer and model. For example, "Google" and
        // "Pixel 7" give "Google Pixel 7".
        return name?.trim()?.takeIf { it.isNotEmpty() } ?: listOfNotNull(
            Build.MANUFACTURER,
            Build.MODEL
        )
            .joinToString(" ").trim()
    }

    /** The hint's Strata destinations, empty when there is no hint. */
    fun hintedStrataDestinations(): List<DestinationConfig> =
        hints.read()?.let(RestoreHintCodec::strataDestinations) ?: emptyList()

    /**
     * The app-start entry: checks the identity first, then applies the restore hint.
     */
    fun onAppStart(): Pair<IdentityDecision, HintAction> {
        // The identity is decided, and the record written, before the restore hint prefills
        // anything. The session is read after that.
        val decision = check()
        val hintAction = applyRestoreHint(StrataRepository(app).currentSession() != null)
        return decision to hintAction
    }
}
