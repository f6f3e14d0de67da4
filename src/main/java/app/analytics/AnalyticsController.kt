/*
 * Coordinates an analytics SDK's session lifecycle, user switching and event reporting on top of
 * services taken from one ServicesFactory. Most public calls read the active session id from
 * activityService. They then build an event with the current user level and progression location,
 * queue it through eventsService, and often flush it with reportService.sendBufferedEvents.
 * startSdk has to run before the rest works fully: it replays pending per-user level events, sends
 * device info, starts the session and fetches config and backend ids. The started flag,
 * projectService's tracking flag and userService's active user decide which branches run in
 * setTrackingAvailability, setUserId and replaceUserId.
 */
package app.analytics

import android.content.Context
import app.crash.CrashEvent
import app.event.PlayerStateEvent
import provider.ParamsProvider
import app.tracking.AdImpressionEvent
import app.tracking.AttributionEvent
import app.tracking.CurrentBalanceEvent
import app.tracking.DeviceInfoEvent
import app.tracking.ResourceAmounts
import app.tracking.ResourceSnapshot
import app.tracking.TrackingConsentEvent
import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.external.analytics.getAccrualType
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.DTDPlatformOwner
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution
import com.eltenix.analytics.internal.services.IActivityService
import com.eltenix.analytics.internal.services.IAnalyticsConfigService
import com.eltenix.analytics.internal.services.ICurrencyAccrualService
import com.eltenix.analytics.internal.services.IEventsService
import com.eltenix.analytics.internal.services.IProjectService
import com.eltenix.analytics.internal.services.IReportService
import com.eltenix.analytics.internal.services.ITimerService
import com.eltenix.analytics.internal.services.IUserService
import com.eltenix.analytics.internal.utils.Services
import com.eltenix.analytics.internal.validator.PaymentData
import com.eltenix.analytics.internal.validator.SocialNetworkPostData
import com.eltenix.analytics.internal.validator.ValidateAdImpressionData
import com.eltenix.analytics.internal.validator.Validator
import payment.CashPaymentEvent
import payment.PaymentType
import payment.PurchaseEvent
import payment.RestoredPurchasesEvent
import payment.SubscriptionPaymentEvent
import resources.CurrencyAccrualRecord
import resources.LevelResourceRecord
import resources.ResourceType
import resources.UserLevelEvent
import progression.ProgressionFinishEvent
import progression.ProgressionLocation
import progression.ProgressionResult
import network.SocialNetworkEvent
import network.SocialPostEvent
import org.json.JSONObject
import report.ProgressReport
import events.ErrorEvent
import events.SessionStartEvent

/**
 * Every collaborator except Services is read from servicesFactory once, at construction, and kept
 * in these properties for the controller's lifetime.
 */
internal class AnalyticsController(
    private val servicesFactory: ServicesFactory,
    context: Context
) : AnalyticsService, ParamsProvider {
    private val projectService: IProjectService = servicesFactory.projectService
    private val userService: IUserService = servicesFactory.userService
    private val activityService: IActivityService = servicesFactory.activityService
    private val analyticsConfigService: IAnalyticsConfigService =
        servicesFactory.analyticsConfigService
    private val currencyAccrualService: ICurrencyAccrualService =
        servicesFactory.currencyAccrualService
    private val eventsService: IEventsService = servicesFactory.eventsService
    private val reportService: IReportService = servicesFactory.reportService
    private val levelResourceService = servicesFactory.levelResourceService
    private val timerService: ITimerService = servicesFactory.timerService
    private val peopleService = servicesFactory.peopleService
    private val subscriptionService = servicesFactory.subscriptionService
    /**
     * Built from the application context rather than the passed context; startActivity and
     * stopActivity use it to start and stop the session service.
     */
    private var services: Services = Services(context.applicationContext)
    /**
     * Stored so notifyIdentifiersUpdate can call it; it stays null until setIdentifiersListener
     * runs, and until then notifications are dropped.
     */
    private var identifiersListener: ((Long) -> Unit)? = null

    /**
     * Becomes true only at the end of a startSdk call that passed its guards; it blocks repeated
     * starts and picks the restart branch in setTrackingAvailability.
     */
    private var started = false

    /**
     * Builds a UserLevelEvent from the bought and earned currency totals held by
     * currencyAccrualService, then removes those totals so they are not reported again. With a
     * user, both the event and the cleanup target that user, as in the startSdk replay; with null
     * they target the active user. lastCreateTime, when given, replaces the event's timestamp with
     * the time of the last stored accrual.
     */
    private fun sendUserLevelEvent(
        sessionId: Long,
        userLevel: Int,
        lastCreateTime: Long?,
        user: User?
    ) {
        // Passed as the currency count to both totals queries.
        val count = projectService.numberOfCurrencies
        val earnedResources = currencyAccrualService.getEarnedResources(count, user)
        val boughtResources = currencyAccrualService.getBoughtResources(count, user)
        val levelUpEvent = UserLevelEvent(userLevel, boughtResources, earnedResources, sessionId)
        lastCreateTime?.let { levelUpEvent.timestamp = it }

        if (user != null) {
            eventsService.addEvent(levelUpEvent, user)
            currencyAccrualService.removeResources(user)
        } else {
            eventsService.addEvent(levelUpEvent)
            currencyAccrualService.removeResourcesForActiveUser()
        }
    }

    /**
     * Sends pending currency accruals as a level event for the active user at its current level.
     * Does nothing when there is no session or nothing was accrued. Callers run it before changing
     * level, user or session, so accruals are reported under the level and user they were recorded
     * for.
     */
    private fun sendLevelEventIfAccrued() {
        val sessionId: Long? = activityService.sessionId?.toLong()
        sessionId?.let {
            if (currencyAccrualService.isContainsCurrencyAccrual) {
                sendUserLevelEvent(it, userService.userLevel, null, null)
            }
        }
    }

    /**
     * Wraps the active progression location's event name in a one-element list, or returns null
     * when no progression is started; most events here carry this as their location parameter.
     */
    private fun getLocationParams(): List<String>? {
        val location = userService.location
        return location?.let { listOf(it.eventName) }
    }

    private fun sendDeviceInfoEvent() {
        // Returns before reading any device data when Validator reports this event key as
        // excluded, so no device info is queued.
        if (Validator.isExcluded("di", null)) return

        val deviceConstants: DeviceConstants = projectService.deviceConstants
        val deviceResolution: DeviceResolution = projectService.deviceResolution
        val deviceIdentifiers: DeviceIdentifiers = projectService.deviceIdentifiers

        // When no advertising id result is available, limit-ad-tracking is reported as true and
        // the id as null, so a missing id is never sent as if tracking were allowed.
        val isLimitAdTrackingEnabled: Boolean
        val advertisingId: String?
        when (val advId = projectService.advertisingId) {
            is AdvertisingIdResult.AdvertisingId -> {
                isLimitAdTrackingEnabled = advId.isLimitAdTrackingEnabled
                advertisingId = advId.token
            }
            else -> {
                isLimitAdTrackingEnabled = true
                advertisingId = null
            }
        }
        // Arguments are positional and follow DeviceInfoEvent's constructor order; rooted state is
        // sent as 1 or 0, and two slots are left null.
        val deviceInfo = DeviceInfoEvent(
            deviceConstants.deviceVersionKey,
            deviceConstants.osKey,
            deviceResolution.screenDPI,
            deviceResolution.screenResolution,
            deviceResolution.screenInches,
            deviceConstants.manufacturer,
            deviceConstants.model,
            deviceConstants.timezoneOffset,
            if (deviceConstants.isRooted) 1 else 0,
            isLimitAdTrackingEnabled,
            deviceConstants.userAgent,
            null,
            advertisingId,
            deviceIdentifiers.uuid,
            null
        )

        // androidId and odin are attached only when the platform owner is something other than
        // DTDPlatformOwner.Other.
        if (projectService.getDeviseOwner() != DTDPlatformOwner.Other) {
            deviceInfo.androidId = deviceConstants.androidId
            deviceInfo.odin = deviceConstants.odin
        }
        eventsService.addEvent(deviceInfo)
    }

    /**
     * Runs the start sequence. It is refused if the SDK is already started, or if a session is
     * already active, because starting the session is part of this sequence. Order matters: stored
     * users' pending level events are replayed before the new session starts, and device info is
     * queued before the session start. People data is force-sent before buffered events are
     * flushed.
     */
    fun startSdk() {
        if (started) {
            Logger.error("The SDK is already running!")
            return
        }
        if (activityService.isActive) {
            Logger.error("Activity cannot be launched before the SDK starts!")
            return
        }

        // Sorting users and writing previous sessions
        val users = userService.allUsers.sortedWith(UserSessionComparator())
        // Users without a session id or without a stored accrual time are skipped. Each remaining
        // user gets a level event at their own level, stamped with the last accrual time, which
        // also clears that user's stored accruals.
        for (user in users) {
            val sessionId = user.sessionId ?: continue
            val id = sessionId.toLong()
            val updateTime = currencyAccrualService.getLastCreatedTime(user) ?: continue
            sendUserLevelEvent(id, user.level, updateTime, user)
        }

        sendDeviceInfoEvent()
        startActivity()

        // Get referrer data
        if (!Validator.isExcluded("rf", null) && !projectService.isRefererSent()) {
            projectService.getReferrerData(ReferrerCallback(this))
        }
        // isForce true bypasses peopleService's isNeedToSend check and asks for parameters in
        // forced mode.
        sendPeopleEvent(true)
        reportService.sendBufferedEvents()
        projectService.updateValidator()
        analyticsConfigService.receiveAnalyticsConfig()
        // Backend ids are requested when none are stored, or whenever userService says a request
        // is always needed.
        if (!userService.hasBackendIds() || userService.alwaysNeedRequest()) {
            // We receive data from the backend
            analyticsConfigService.receiveUserBackendIds()
        }
        // Set last; setTrackingAvailability reads this to choose between a partial restart and a full
        // startSdk.
        started = true
    }

    /**
     * Answers through the callback with the stored tracking flag; the block runs directly on the
     * calling thread.
     */
    override fun getTrackingAvailability(block: (isTracking: Boolean) -> Unit) {
        block(projectService.getTrackingAvailable())
    }

    /**
     * Keeps the listener for notifyIdentifiersUpdate and also registers it with the config
     * service, so the same listener can be called from both places.
     */
    fun setIdentifiersListener(listener: (Long) -> Unit) {
        identifiersListener = listener
        analyticsConfigService.setOnIdentifiersUpdate(listener)
    }

    /**
     * Passes the current eltenixId from the device identifiers, and does nothing until a listener
     * is set.
     */
    override fun notifyIdentifiersUpdate() {
        val identifiers = projectService.deviceIdentifiers
        identifiersListener?.invoke(identifiers.eltenixId)
    }

    /**
     * People data is not forced here, so it is queued only if peopleService marks it as needing a
     * send; then everything buffered is flushed.
     */
    override fun sendBufferedEvents() {
        sendPeopleEvent(false)
        reportService.sendBufferedEvents()
    }

    /**
     * The session service starts on every call, before the active-session and tracking guards are
     * checked. A SessionStartEvent is queued and flushed only when activityService.startActivity
     * returns true and a session id exists; the id fills both of its first two arguments. Timers
     * start whenever tracking is available and no session was active, even if startActivity
     * returned false.
     */
    override fun startActivity() {
        services.startSessionService()
        if (activityService.isActive) return
        if (!projectService.getTrackingAvailable()) {
            Logger.info("SDK not active!\n\t Tracking status is Disable!")
            return
        }
        Logger.debug("Start activity")
        val userLevel: Int
        if (activityService.startActivity()) {
            userLevel = userService.userLevel
            activityService.sessionId?.toLong()?.let {
                eventsService.addEvent(SessionStartEvent(it, it, userLevel, getLocationParams()))
                reportService.sendBufferedEvents()
            }
        }
        timerService.startTimers()
    }

    /**
     * Does nothing when no session is active. Pending accruals and changed people data are sent
     * while the session still exists, before activityService.stopActivity ends it and returns its
     * length. An ErrorEvent with that length is queued only for a positive length; zero is only
     * logged, and a null id or length queues nothing. Buffered events are then flushed, and the
     * timers and session service stop.
     */
    override fun stopActivity() {
        if (activityService.isActive) {
            Logger.debug("Stop activity")
            val userLevel: Int
            sendLevelEventIfAccrued()
            sendPeopleEvent(false)
            val sessionIdLong = activityService.sessionId
            val sessionLength = activityService.stopActivity()
            if (sessionIdLong != null && sessionLength != null) {
                if (sessionLength > 0) {
                    userLevel = userService.userLevel
                    val locationParams = getLocationParams()
                    eventsService.addEvent(
                        ErrorEvent(
                            sessionIdLong,
                            userLevel,
                            sessionLength,
                            locationParams
                        )
                    )
                } else {
                    Logger.debug("The user engagement event was not generated, session length is zero")
                }
            }
            reportService.sendBufferedEvents()
            timerService.stopTimers()
            services.stopSessionService()
        }
    }

    /**
     * Queues a PlayerStateEvent with changed people properties. It is skipped when tracking is
     * off, when nothing needs sending and isForce is false, or when there is no session. When a
     * clear is pending, properties are sent as null. Otherwise clearChangedKeys runs before the
     * emptiness check, so an empty result returns with the change marks already cleared but
     * without the null removal and unmarking done below.
     */
    private fun sendPeopleEvent(isForce: Boolean) {
        if (!projectService.getTrackingAvailable()) {
            return
        }
        if (!peopleService.isNeedToSend && !isForce) {
            return
        }
        // Returning here happens before any peopleService mark is touched, so changes stay pending
        // for a later call that has a session.
        val sessionIdLong = activityService.sessionId?.toLong() ?: return
        val userLevel = userService.userLevel
        val properties = if (!peopleService.isNeedToClear) {
            peopleService.getParameters(isForce).also {
                peopleService.clearChangedKeys()
                if (it.isEmpty()) return
            }
        } else null

        eventsService.addEvent(
            PlayerStateEvent(
                userLevel,
                sessionIdLong,
                properties,
                getLocationParams()
            )
        )
        peopleService.removeNulls()
        peopleService.unmarkUpdated()
        peopleService.unmarkCleared()
    }

    override fun getObfuscatedAccountId(block: (String?) -> Unit) {
        block(projectService.getObfuscatedAccountId())
    }

    override fun getSdkVersion(block: (String?) -> Unit) {
        block(projectService.getSDKVersion())
    }

    override fun getDeviceId(block: (String) -> Unit) {
        block(projectService.deviceIdentifiers.deviceIdentifier)
    }

    /**
     * Renames a stored user. The checks run in this order: fromUserId must exist, toUserId must
     * not be the device identifier, and the two ids must differ. If toUserId already belongs to a
     * stored user, that user's data is deleted first. If that user was active, the user being
     * renamed is activated first, so after the rename the active user still has the id toUserId.
     */
    override fun replaceUserId(fromUserId: String, toUserId: String) {
        val users = userService.allUsers
        val user = users.find { it.userId == fromUserId }
        if (user == null) {
            Logger.warning("The userId: [$fromUserId] not found!\n\tReplace not possible!")
            return
        }
        val deviceId = projectService.deviceIdentifiers.deviceIdentifier
        if (toUserId == deviceId) {
            Logger.warning("The toUserId matches the device ID [$deviceId]!\n\tReplace not possible!")
            return
        }
        if (fromUserId == toUserId) {
            Logger.warning("The fromUserId is equal to the toUserId [$toUserId]!\n\tReplace not possible!")
            return
        }
        val activeUserId = userService.activeUserId
        val newUser = users.find { it.userId == toUserId }
        if (newUser != null) {
            if (activeUserId == toUserId) {
                userService.activateUser(fromUserId)
            }
            // Removes every service's data for the user that already held toUserId, so only the
            // renamed user carries that id afterwards.
            removeInactiveUsers(listOf(newUser))
        }
        userService.replaceUserId(user, toUserId)
        // && binds tighter than ||, so ids are requested when there are no backend ids and
        // tracking is on, or whenever a request is always needed.
        if (!userService.hasBackendIds() && projectService.getTrackingAvailable() ||
            userService.alwaysNeedRequest()
        ) {
            analyticsConfigService.receiveUserBackendIds()
        }

        // If users differ, we reset the location
        if (!userService.isDefaultUser && projectService.isUserCounting &&
            activeUserId != userService.activeUserId
        ) {
            userService.clearLocation(true)
        }
        sendDeviceInfoEvent()
        sendBufferedEvents()
        Logger.info("User: [$fromUserId] renamed to [$toUserId]")
    }

    /**
     * Deletes the given users' data from the user, events, currency accrual, level resource,
     * report and people services. An empty list returns before logging, and a null userId is
     * logged as an empty string.
     */
    private fun removeInactiveUsers(newInactiveUsers: List<User>) {
        if (newInactiveUsers.isEmpty()) return
        Logger.debug("Remove inactive users ${newInactiveUsers.map { it.userId ?: "" }}")
        userService.removeInactiveUsersData(newInactiveUsers)
        eventsService.removeInactiveUsers(newInactiveUsers)
        currencyAccrualService.removeInactiveUsers(newInactiveUsers)
        levelResourceService.removeInactiveUsers(newInactiveUsers)
        reportService.removeInactiveUsers(newInactiveUsers)
        peopleService.removeInactiveUsers(newInactiveUsers)
    }

    override fun isRestoreTransactionHistoryRequired(block: (Boolean) -> Unit) {
        block(subscriptionService.isNeedRestoreHistory)
    }

    override fun getCurrentLevel(block: (Int) -> Unit) {
        block(userService.userLevel)
    }

    /**
     * Passes an empty string when there is no active user, so the callback never receives null.
     */
    override fun getUserId(block: (String) -> Unit) {
        val activeUserId = userService.activeUserId
        if (activeUserId != null) {
            block(activeUserId)
        } else {
            block("")
        }
    }

    /**
     * If the flag is unchanged, only the enabled case queues another consent event. Enabling
     * stores the flag first, so startActivity's tracking check passes; a started SDK gets a
     * partial restart, otherwise startSdk runs. Disabling wipes stored events, reports and
     * resources, stops the session, then queues and flushes a consent-false event while the flag
     * is still true. Only after that is the flag cleared and the backend ids reset.
     */
    override fun setTrackingAvailability(isEnabled: Boolean) {
        if (projectService.getTrackingAvailable() == isEnabled) {
            Logger.info("Tracking status is already ${if (isEnabled) "Enable" else "Disable"}")
            if (isEnabled) {
                eventsService.addEvent(TrackingConsentEvent(trackingAllowed = true))
            }
            return
        }
        if (isEnabled) {
            projectService.setTrackingAvailable(isEnabled)
            eventsService.addEvent(TrackingConsentEvent(trackingAllowed = true))
            if (started) {
                reportService.sendBufferedEvents()
                startActivity()
                analyticsConfigService.receiveAnalyticsConfig()
                analyticsConfigService.receiveUserBackendIds()
            } else {
                startSdk()
            }
        } else {
            eventsService.removeAllEvents()
            reportService.removeAllReports()
            levelResourceService.removeAllResources()
            currencyAccrualService.removeAllResources()
            stopActivity()
            eventsService.addEvent(TrackingConsentEvent(trackingAllowed = false))
            sendBufferedEvents()
            projectService.setTrackingAvailable(isEnabled)
            analyticsConfigService.resetUserBackendIds()
        }
    }

    /**
     * Switches the active user. Nothing happens without a current active user, when the id is
     * unchanged, when it equals the device identifier, or when an empty id is asked for while the
     * default user is active. For a non-default user with user counting on, the old user's balance
     * mark is reset, accruals are sent and the session stops before activation. A new session then
     * starts with a cleared location and new device info. Otherwise the user is only activated.
     */
    override fun setUserId(newUserId: String) {
        val oldUserId = userService.activeUserId ?: return
        if (oldUserId == newUserId) {
            Logger.warning("The current userId is equal to the new userId [$newUserId]!")
            return
        }
        val deviceId = projectService.deviceIdentifiers.deviceIdentifier
        if (newUserId == deviceId) {
            Logger.warning("The userId matches the deviceId [$newUserId]!\n\tSetting up a userId is not possible")
            return
        }
        if (userService.isDefaultUser && newUserId == "") {
            Logger.warning("The current user is already a default user")
            return
        }
        val currentUserId: String

        // mark the current user's balance as not sent if changing users
        if (!userService.isDefaultUser && projectService.isUserCounting) {
            userService.changeCurBalanceSentMark(false)
        }
        if (!userService.isDefaultUser && projectService.isUserCounting) {
            sendLevelEventIfAccrued()
            stopActivity()

            userService.activateUser(newUserId)
            // As it is a new user we need to reset the location
            userService.clearLocation(true)

            sendDeviceInfoEvent()
            startActivity()
            reportService.sendBufferedEvents()
        } else {
            userService.activateUser(newUserId)
        }
        // Read back from userService after activation, using an empty string when no user is
        // active.
        currentUserId = userService.activeUserId ?: ""
        Logger.info("The userId [$oldUserId] changed to [$currentUserId]!")
        if (userService.isDefaultUser) {
            Logger.debug("Default user activated!")
        }
        // Same grouping as in replaceUserId: (no backend ids and tracking on) or always-request.
        if (!userService.hasBackendIds() && projectService.getTrackingAvailable() ||
            userService.alwaysNeedRequest()
        ) {
            analyticsConfigService.receiveUserBackendIds()
        }
    }

    /**
     * When the level changes, accruals pending at the old level are sent and flushed, and level
     * resources are dropped before the new level is stored. Setting the same level only stores and
     * logs it. No level-up event is queued, and resource aggregation is set to false, while
     * sendLevelEvent sets it to true.
     */
    override fun setPlayerLevel(newUserLevel: Int) {
        val userId = userService.activeUserId
        if (newUserLevel != userService.userLevel) {
            sendLevelEventIfAccrued()
            reportService.sendBufferedEvents()
            levelResourceService.removeResourcesForActiveUser()
            userService.resourceAggregation(false)
        }
        userService.userLevel = newUserLevel
        Logger.info("Set level [$newUserLevel] for user [${userId ?: ""}]")
    }

    /**
     * A step already marked by userService is refused, and a step is marked only after its
     * ProgressReport is queued. A missing session is logged with the same already-used message as
     * a repeated step.
     */
    override fun sendTutorialEvent(tutorialStep: Int) {
        val sessionId = activityService.sessionId?.toLong()
        if (sessionId == null || userService.isTutorialStepMarked(tutorialStep)) {
            Logger.warning("Tutorial step [$tutorialStep] is already used")
            return
        }

        val userLevel = userService.userLevel
        eventsService.addEvent(
            ProgressReport(
                userLevel,
                sessionId,
                tutorialStep,
                getLocationParams()
            )
        )
        userService.markTutorialStep(tutorialStep)
    }

    /**
     * Queues a CrashEvent with the given name and parameters. Without a session it returns without
     * logging, and the event is not flushed here.
     */
    override fun sendCustomEvent(eventName: String, parameters: Map<String, Any>) {
        val sessionId = activityService.sessionId?.toLong() ?: return
        val userLevel = userService.userLevel
        eventsService.addEvent(
            CrashEvent(
                userLevel,
                sessionId,
                eventName,
                parameters,
                getLocationParams()
            )
        )
    }

    /**
     * Records one accrual in two stores: as a level resource used for level-up totals, and as a
     * currency accrual record stamped with the current time, which sendLevelEventIfAccrued and
     * startSdk later report. No session is needed and no event is queued here; -1L fills the first
     * two slots of both records.
     */
    override fun sendCurrencyAccrual(
        currencyName: String,
        currencyAmount: Long,
        source: String,
        accrualType: DTDAccrualType
    ) {
        // first throws NoSuchElementException when no ResourceType has an accrualValue equal to
        // accrualType.value.
        val resourceType: ResourceType = ResourceType.values().first {
            it.accrualValue == accrualType.value
        }
        levelResourceService.addLevelResource(
            LevelResourceRecord(
                -1L,
                -1L,
                resType = resourceType,
                currencyName = currencyName,
                cnt = currencyAmount
            )
        )

        val type = getAccrualType(accrualType.value)
        val createTime = System.currentTimeMillis()
        currencyAccrualService.addCurrencyAccrual(
            CurrencyAccrualRecord(
                -1L,
                -1L,
                accrualType = type,
                currencyName = currencyName,
                currencyAmount = currencyAmount,
                paymentType = source,
                updateTime = createTime
            )
        )
    }

    /**
     * Each entry of resources is stored as a Spent level resource under its currency name, then
     * one PurchaseEvent with the whole map is queued. Without a session nothing is stored or
     * queued.
     */
    override fun sendResourceEvent(
        purchaseId: String,
        purchaseType: String,
        itemsNumber: Long,
        resources: ResourceAmounts
    ) {
        val sessionId = activityService.sessionId?.toLong() ?: return
        val userLevel = userService.userLevel
        for (res in resources.amounts) {
            levelResourceService.addLevelResource(
                LevelResourceRecord(
                    -1L,
                    -1L,
                    resType = ResourceType.Spent,
                    currencyName = res.key,
                    cnt = res.value
                )
            )
        }
        val location = getLocationParams()
        val purchaseEvent = PurchaseEvent(
            userLevel, sessionId,
            itemsNumber, resources, purchaseType, purchaseId, location
        )
        eventsService.addEvent(purchaseEvent)
    }


    /**
     * Accruals pending at the old level are sent first. Spent, earned and bought totals are
     * attached only for a rise of exactly one level: at level 4, a new level of 5 gets totals,
     * while 6 or 3 sends only balances. The new level is stored before queuing; after people data
     * and buffers are flushed, both resource stores for the active user are cleared.
     */
    override fun sendLevelEvent(newUserLevel: Int, balances: ResourceAmounts) {
        val sessionId = activityService.sessionId?.toLong() ?: return
        sendLevelEventIfAccrued()
        val currencyArray = projectService.numberOfCurrencies
        val userLevel = userService.userLevel
        val userLevelParams = getLocationParams()
        val levelUp = ResourceSnapshot(
            newUserLevel, sessionId, balances, null, null,
            null, userLevelParams
        )
        if (newUserLevel == userLevel + 1) {
            levelUp.spent = levelResourceService.getSpendResources(currencyArray)
            levelUp.earned = levelResourceService.getEarnedResources(currencyArray)
            levelUp.bought = levelResourceService.getBoughtResources(currencyArray)
        }
        userService.resourceAggregation(true)
        userService.userLevel = newUserLevel
        eventsService.addEvent(levelUp)
        sendPeopleEvent(false)
        reportService.sendBufferedEvents()
        levelResourceService.removeResourcesForActiveUser()
        currencyAccrualService.removeResourcesForActiveUser()
    }

    /**
     * Sent only while the active user's balance mark is unset; setUserId resets the mark when
     * switching away from a counted, non-default user. A session is required.
     */
    override fun sendCurrentBalance(balances: ResourceAmounts) {
        val sessionId = activityService.sessionId?.toLong() ?: return
        if (userService.isBalanceSentForActiveUser) {
            Logger.warning("The CurrentBalance event is already sent, in this game session")
            return
        }
        val userLevel = userService.userLevel
        val currentBalanceEvent =
            CurrentBalanceEvent(sessionId, balances, userLevel)
        eventsService.addEvent(currentBalanceEvent)
        userService.changeCurBalanceSentMark(true)
    }

    /**
     * Only records the started location with userService; no event is queued until a finish call
     * with the same name.
     */
    override fun sendStartProgressionEvent(
        eventName: String,
        parameters: DTDStartProgressionEventParameters
    ) {
        val location = ProgressionLocation(
            eventName,
            parameters.source,
            parameters.difficulty
        )
        userService.activateLocation(location)
    }

    /**
     * Finishes only the progression whose name matches the started one, and clears its location
     * after the event is queued and flushed. A session is required, and without one the location
     * stays active.
     */
    override fun sendFinishProgressionEvent(
        eventName: String,
        parameters: DTDFinishProgressionEventParameters
    ) {
        val location = userService.location
        if (location == null) {
            Logger.warning("Progression event can't be finished!\n\tDoesn't have any started progression events")
            return
        }
        if (location.eventName != eventName) {
            Logger.warning("Progression event can't be finished!\n\tStarted progression event name is [${location.eventName}]\n\tCurrent event name is [$eventName]")
            return
        }
        val sessionId = activityService.sessionId?.toLong() ?: return
        val currentTime = System.currentTimeMillis()
        var duration = parameters.duration
        // A non-positive duration is replaced by the time elapsed since the location started, in
        // whole seconds rounded up: 1500 ms gives 2 and 0 ms gives 0. A resulting zero is sent as
        // a null duration.
        if (duration <= 0) {
            val dt = (currentTime - location.startTime).toDouble()
            duration = Math.ceil(dt / 1000).toInt()
        }
        var result = ProgressionResult(
            parameters.successfulCompletion,
            if (duration == 0) null else duration,
            location.difficulty,
            location.source
        )
        val userLevel = userService.userLevel
        val spent = ResourceAmounts(parameters.spent)
        val earned = ResourceAmounts(parameters.earned)
        val progressEvent = ProgressionFinishEvent(
            sessionId,
            userLevel,
            eventName,
            result,
            spent,
            earned
        )
        eventsService.addEvent(progressEvent)
        sendPeopleEvent(false)
        reportService.sendBufferedEvents()
        userService.clearLocation(false)
        Logger.info("The ProgressionEvent: [$eventName] is finished")
    }

    /**
     * An orderId already marked by projectService is not sent again; for subscriptions a repeat is
     * logged as a renewal. The order is marked only after its event is queued, and a missing
     * session is logged with the same message as a repeat.
     */
    override fun sendPaymentEvent(paymentData: PaymentData, paymentType: PaymentType) {
        val sessionId = activityService.sessionId?.toLong()
        if (sessionId == null || projectService.isCurrencyPaymentMarked(paymentData.orderId)) {
            val message = when (paymentType) {
                PaymentType.CASH -> "Real payment with orderId [${paymentData.orderId}] is already used"
                PaymentType.SUBSCRIPTION -> "Subscription payment with orderId [${paymentData.orderId}] is renewal"
            }

            Logger.debug(message)
            return
        }

        val userLevel = userService.userLevel
        // Both branches pass the same arguments; only the event type differs by payment type.
        val event = when (paymentType) {
            PaymentType.CASH -> {
                CashPaymentEvent(
                    sessionId, userLevel, paymentData.price,
                    paymentData.orderId, paymentData.productId,
                    paymentData.currencyCode, getLocationParams()
                )
            }
            PaymentType.SUBSCRIPTION -> {
                SubscriptionPaymentEvent(
                    sessionId, userLevel, paymentData.price,
                    paymentData.orderId, paymentData.productId,
                    paymentData.currencyCode, getLocationParams()
                )
            }
        }
        eventsService.addEvent(event)
        projectService.markCurrencyPayment(paymentData.orderId)
        sendPeopleEvent(false)
        reportService.sendBufferedEvents()
    }

    /**
     * Runs only while subscriptionService asks for a history restore. The restore is marked as
     * sent before the list is filtered, so a list without actual purchases ends the restore
     * without queuing an event.
     */
    override fun sendJsonEvents(list: List<JSONObject>) {
        if (!subscriptionService.isNeedRestoreHistory) return

        val sessionId = activityService.sessionId?.toLong()
        if (sessionId == null) {
            Logger.error("Start subscription service is failed, sessionId is lost")
            return
        }
        subscriptionService.markAsSendRestoredHistory()
        val actualPurchases = projectService.gerActualPurchaseList(list)
        if (actualPurchases.isNotEmpty()) {
            eventsService.addEvent(RestoredPurchasesEvent(actualPurchases, sessionId))
            sendBufferedEvents()
        }
    }

    /**
     * Queued without a flush; dropped without logging when there is no session.
     */
    override fun sendSocialNetworkPost(socialNetworkPostData: SocialNetworkPostData) {
        val sessionId = activityService.sessionId?.toLong() ?: return
        val userLevel = userService.userLevel
        val postEvent = SocialPostEvent(
            userLevel,
            sessionId,
            socialNetworkPostData.name,
            socialNetworkPostData.reason,
            getLocationParams()
        )
        eventsService.addEvent(postEvent)
    }

    /**
     * Queued without a flush; dropped without logging when there is no session.
     */
    override fun sendSocialNetworkConnect(socialNetwork: String) {
        val sessionId = activityService?.sessionId?.toLong() ?: return
        val userLevel = userService.userLevel
        val event = SocialNetworkEvent(
            userLevel,
            sessionId,
            socialNetwork,
            getLocationParams()
        )
        eventsService.addEvent(event)
    }

    /**
     * Refused once a referrer has been sent. The sent flag is set only after the event is queued
     * and flushed, and map keys that are missing become null attribution fields.
     */
    override fun setReferralProperties(utmData: Map<DTDReferralProperty, String>) {
        if (projectService.isRefererSent()) {
            Logger.info("The referrer has been sent")
            return
        }
        val sessionId = activityService?.sessionId?.toLong() ?: return
        val attributionEvent = AttributionEvent(
            source = utmData[DTDReferralProperty.Source],
            campaign = utmData[DTDReferralProperty.Campaign],
            content = utmData[DTDReferralProperty.Content],
            medium = utmData[DTDReferralProperty.Medium],
            term = utmData[DTDReferralProperty.Term],
            sessionId = sessionId
        )
        eventsService.addEvent(attributionEvent)
        sendPeopleEvent(false)
        reportService.sendBufferedEvents()
        projectService.setRefererSent(true)
    }

    /**
     * Unlike most events here, this one carries no user level; it is queued without a flush.
     */
    override fun sendAdImpression(adImpression: ValidateAdImpressionData) {
        val sessionId = activityService.sessionId?.toLong() ?: return
        val adImpressionEvent = AdImpressionEvent(
            sessionId,
            adImpression.network,
            adImpression.revenue,
            adImpression.placement,
            adImpression.unit,
            getLocationParams()
        )
        eventsService.addEvent(adImpressionEvent)
    }

    /**
     * Reports projectService.paramsCount() as the ParamsProvider state.
     */
    override fun getState(): Int {
        return projectService.paramsCount()
    }
}
