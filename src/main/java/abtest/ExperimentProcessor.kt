/*
 * Runs the A/B-test flow on top of an event controller and a set of experiment services. It loads
 * the config and watches incoming events for a suitable experiment. When it finds one, it pauses
 * reporting while offers are fetched, then applies the offered remote config under an activation
 * timer. Finally, it either commits the experiment through activate or rolls back through
 * cancelExperiments or resetState. The processor shares state through the event controller, whose
 * eventProvider hook, frozen event, experiment marker and sending switch it keeps changing, and
 * through the config and activation task timers. The stopped flag is set when the config timer
 * expires, and from then on it blocks searchOnEvent and updateReportData.
 */
package abtest

import android.text.format.DateUtils
import app.backend.UserData
import app.event.PlayerStateEvent
import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.services.IAbTestConfigService
import com.eltenix.analytics.internal.services.IPeopleService
import com.eltenix.analytics.internal.services.IProjectService
import com.eltenix.analytics.internal.services.IReportService
import com.eltenix.analytics.internal.services.IUserService
import com.eltenix.analytics.internal.services.abtests.IAbTestRemoteConfigService
import com.eltenix.analytics.internal.services.abtests.IInvolvedExperimentsService
import com.eltenix.analytics.internal.services.abtests.ISuitableExperimentsService
import com.eltenix.analytics.internal.services.abtests.ITaskService
import com.eltenix.analytics.internal.services.abtests.IUserConfigService
import lookup.ExperimentMarker
import lookup.ReportData

internal class ExperimentProcessor(
    servicesFactory: IServicesFactory,
    private val eventController: IEventController
) : ABTestController {

    /**
     * Receives onReceived, onPrepareToChange and onChanged callbacks; every call goes through a
     * safe call, so nothing is reported while it is null.
     */
    var listener: DTDRemoteConfigListener? = null
    private val abTestConfigService: IAbTestConfigService = servicesFactory.abTestConfigService
    private val abTestRemoteConfigService: IAbTestRemoteConfigService = servicesFactory.abTestRemoteConfigService
    val involvedExperiments: IInvolvedExperimentsService = servicesFactory.involvedExperimentsService
    private val suitableExperiments: ISuitableExperimentsService = servicesFactory.suitableExperimentsService
    private val userConfig: IUserConfigService = servicesFactory.userConfigService
    val taskService: ITaskService = servicesFactory.taskService
    private val reportService: IReportService = servicesFactory.reportService
    private val userService: IUserService = servicesFactory.userService
    private val projectService: IProjectService = servicesFactory.projectService
    private val peopleService: IPeopleService = servicesFactory.peopleService

    private var active = true
    /**
     * Set only by the config timer callback in loadConfig; nothing shown clears it again.
     */
    private var stopped = false


    /**
     * Commits the involved experiment only if a marker is cached and the experiment is not yet
     * started; either missing precondition just logs a warning.
     */
    override fun activate() {
        if (involvedExperiments.cacheExperimentMarker == null) {
            Logger.warning("[A/B-Test Module] Current user is not involved into the experiment")
            return
        }

        if (involvedExperiments.isActiveExperimentStarted) {
            Logger.warning("[A/B-Test Module] Involved experiment is already active")
            return
        }

        // Stopping the activation timer first keeps its expiry callback from clearing the marker
        // that is being activated.
        taskService.activationTask.stopTask()
        involvedExperiments.startActiveExperiment()
        involvedExperiments.activateExperimentMarker()
        eventController.experimentMarker = involvedExperiments.tryLoadExperimentMarker()

        // Removes the search hook so no further events are checked for suitable experiments.
        eventController.eventProvider = null

        resumeReporting()
    }

    /**
     * An involved experiment takes precedence over suitable ones. With a loaded marker of id 7
     * only [7] is cancelled, even if suitable experiments exist.
     */
    override fun reset() {
        val involvedExperiment = involvedExperiments.tryLoadExperimentMarker()
        val suitableExperimentsList = suitableExperiments.suitableExperiments
        when {
            involvedExperiment != null -> {
                cancelExperiments(listOf(involvedExperiment.id))

                Logger.warning("[A/B-Test Module] Involved experiment [${involvedExperiment.id}] canceled!")
            }
            suitableExperimentsList.isNotEmpty() -> {
                cancelExperiments(suitableExperimentsList)

                Logger.warning("[A/B-Test Module] Offer request aborted, suitable experiments [$suitableExperimentsList] canceled!")
            }
            else -> {
                Logger.warning("[A/B-Test Module] Unable to reset configuration, no suitable experiment found")
            }
        }
    }

    /**
     * Refreshes audience data with null user data, so every backend field of the report is null at
     * this point, and then requests the config.
     */
    fun loadConfig() {
        abTestRemoteConfigService.deleteExpiredExperiments()
        updateReportData(null)
        abTestConfigService.receiveABConfig()
        // When the config timer's timeout is still valid, no second timer is launched.
        if (taskService.configTask.isTimeoutValid) {
            return
        }
        // With a holdUpTime of zero or less no timer runs, so stopped stays false and no Failure
        // is ever reported here.
        if (taskService.configTask.holdUpTime > 0) {
            taskService.configTask.launchTask {
                stopped = true
                listener?.onReceived(DTDRemoteConfigReceiveResult.Failure)
                Logger.debug("[A/B-Test Module] ABTestLogic is stopped, because a config timer is expired")
            }
        }
    }

    /**
     * The frozen event is dropped before sending restarts, and the buffer is flushed afterwards.
     */
    fun resumeReporting() {
        eventController.clearFreezedEvent()
        eventController.startReportSending()
        reportService.sendBufferedEvents()
    }

    /**
     * Runs one search with a null event right away, which is an audience-only check with nothing
     * to freeze, before hooking later events.
     */
    fun installEventProvider() {
        searchOnEvent(null)
        eventController.eventProvider = { event ->
            searchOnEvent(event)
        }
    }

    override fun getConfig(): Map<String, Any> {
        return userConfig.userConfig
    }

    /**
     * Reinstalls the search hook only when no marked experiment is found and no provider is set,
     * so a provider installed by cancelExperiments or resetState is kept.
     */
    override fun startActivity() {
        active = true

        if (involvedExperiments.isMarkedExperimentFound) {
            return
        }
        if (eventController.eventProvider == null) {
            eventController.eventProvider = { event ->
                searchOnEvent(event)
            }
        }
    }

    /**
     * If the activation timer is still valid, the pending offer is abandoned. All suitable
     * experiments are marked processed, and the listener gets a Failure only when no marker was
     * cached. The event provider is cleared in every case.
     */
    override fun stopActivity() {
        active = false

        if (taskService.activationTask.isTimeoutValid) {
            // Abort experiment
            taskService.activationTask.stopTask()
            resumeReporting()
            // Clear Remote Config and propagate Refused status

            userConfig.clearRemoteConfigParameters()
            suitableExperiments.markAsProcessed(suitableExperiments.suitableExperiments)
            if (involvedExperiments.cacheExperimentMarker == null) {

                listener?.onChanged(
                    DTDRemoteConfigChangeResult.Failure,
                    Exception("[A/B-Test Module] Offer refused, because application enter background")
                )
            }
            // Runs after the cache check above, so the check sees the marker state from before
            // this abort.
            involvedExperiments.clearExperimentMarker()
        }

        eventController.eventProvider = null
    }

    /**
     * Stops sending and the config timer, then starts the activation timer. On expiry that timer
     * marks the loaded experiment processed, or logs if none is found, and resets state. It then
     * reports Success and onPrepareToChange before applying the marker's config.
     */
    fun abortExperiment(experimentMarker: ExperimentMarker) {
        eventController.stopReportSending()

        taskService.configTask.stopTask()

        taskService.activationTask.launchTask {
            involvedExperiments.tryLoadExperimentMarker()?.let {
                Logger.error("[A/B-Test Module] Involved experiment [${it.id}] was cancelled.\n\tReason: time is over")
                suitableExperiments.markAsProcessed(listOf(it.id))
            } ?: run {
                Logger.error("[A/B-Test Module] Init activation task error: involved experiment is loose")
            }

            resetState(this)
        }

        listener?.onReceived(DTDRemoteConfigReceiveResult.Success)
        listener?.onPrepareToChange()

        applyRemoteConfig(experimentMarker)
    }

    /**
     * A false result from toRemoteConfigParameters cancels only this marker's experiment and
     * reports Failure with the intersection reason.
     */
    fun applyRemoteConfig(experimentMarker: ExperimentMarker) {
        if (userConfig.toRemoteConfigParameters(experimentMarker)) {
            listener?.onChanged(DTDRemoteConfigChangeResult.Success)
        } else {
            val ex = Exception("[A/B-Test Module] Involved experiment [${experimentMarker.id}] was cancelled.\n\tReason: remote configuration intersection error")
            cancelExperiments(listOf(experimentMarker.id))
            listener?.onChanged(DTDRemoteConfigChangeResult.Failure, ex)
        }
    }

    /**
     * Stops the activation timer first so its expiry cannot run resetState after this rollback. It
     * then marks the ids processed, detaches the marker, clears the remote parameters, installs
     * ValueFormatter(this) as provider and resumes reporting.
     */
    fun cancelExperiments(experiments: List<Long>) {
        taskService.activationTask.stopTask()
        suitableExperiments.markAsProcessed(experiments)
        eventController.experimentMarker = null
        userConfig.clearRemoteConfigParameters()
        involvedExperiments.clearExperimentMarker()
        eventController.eventProvider = ValueFormatter(this)
        resumeReporting()
    }

    /**
     * Runs the search even when report sending is disabled, but a result is acted on only while
     * sending is enabled and the list is non-empty.
     */
    fun searchOnEvent(eventObject: EventObject?) {
        if (stopped) {
            return
        }
        if (involvedExperiments.isMarkedExperimentFound) {
            return
        }
        val suitableExperimentsList = suitableExperiments.searchSuitableExperiments(eventObject)
        if (!eventController.isReportSendingEnable) {
            return
        } else if (suitableExperimentsList.isEmpty()) {
            return
        }

        Logger.info("[A/B-Test Module] Suitable experiment is found!")
        // A null event comes from the initial audience-only search, so there is no triggering
        // event to hold back.
        if (eventObject != null) {
            eventController.freezeEvent(eventObject)
        }
        // Buffered events are flushed before sending stops.
        reportService.sendBufferedEvents()
        eventController.stopReportSending()

        eventController.eventProvider = null
        suitableExperiments.addSuitableExperiments(suitableExperimentsList)

        // A still-valid config timer means the config arrived in time. It is stopped and Success
        // is reported, so the timeout Failure from loadConfig cannot follow.
        if (taskService.configTask.isTimeoutValid) {
            taskService.configTask.stopTask()
            listener?.onReceived(DTDRemoteConfigReceiveResult.Success)
        }

        listener?.onPrepareToChange()
        // If no offer is applied before the timer expires, the loaded experiment is marked
        // processed and state is reset.
        taskService.activationTask.launchTask {
            val marker = involvedExperiments.tryLoadExperimentMarker()
            if (marker != null) {
                suitableExperiments.markAsProcessed(listOf(marker.id))
                Logger.warning("[A/B-Test Module] Involved experiment [${marker.id}] was cancelled.\n\tReason: time is over")
            }

            resetState(this)
        }

        abTestConfigService.receiveAbBackendOffers()
    }

    /**
     * Builds audience data from device and user services plus the optional backend user data, then
     * recomputes which experiments' audiences match.
     */
    fun updateReportData(data: UserData?) {
        if (stopped)
            return

        val userLevel = userService.userLevel
        val parameters = peopleService.getParameters(true)
        val playerState = PlayerStateEvent(userLevel, 0, parameters, null)

        val screenInches = projectService.deviceResolution.screenInches
        val language = projectService.deviceConstants.language
        val playerProperties = abTestRemoteConfigService.userProperties
        val country = playerProperties?.country
        val level = userService.userLevel

        val reportData =
            ReportData(screenInches, country, language, null, level, playerState)
        reportData.created = data?.created
        reportData.isNewUser = data?.isNewUser
        reportData.firstVersion = data?.firstVersion
        reportData.payingCapacity = data?.payingCapacity
        val paymentsCount = data?.paymentsCount
        reportData.paymentsCount = paymentsCount
        reportData.paymentsSum = data?.paymentsSum
        reportData.subscriptionPaymentsCount = data?.subscriptionPaymentsCount
        reportData.subscriptionPaymentsSum = data?.subscriptionPaymentsSum
        reportData.subscriptionStatus = data?.subscriptionStatus
        reportData.channel = data?.channel
        reportData.campaign = data?.campaign

        // isPayer is set only for a positive payment count; otherwise it keeps its default.
        if (paymentsCount != null && paymentsCount > 0) {
            reportData.isPayer = true
        }

        val created = reportData.created

        if (created != null) {
            // Counts whole elapsed days by flooring. For example, 36 hours gives 129,600,000 /
            // 86,400,000 = 1.5, which floors to 1, and a creation time one hour in the future
            // floors to -1.
            reportData.daysSinceCreated =
                Math.floor((System.currentTimeMillis() - created).toDouble() / DateUtils.DAY_IN_MILLIS)
                    .toLong()
        }

        // Old audience marks are cleared before the update so the check starts fresh.
        suitableExperiments.removeAudienceCheckMarks()

        suitableExperiments.updateActiveAudienceState(reportData)
    }

    companion object {
        /**
         * Same rollback as cancelExperiments, except that it neither stops the activation timer,
         * marks anything processed nor clears the controller's marker.
         */
        fun resetState(processor: ExperimentProcessor): Unit {
            processor.userConfig.clearRemoteConfigParameters()
            processor.involvedExperiments.clearExperimentMarker()
            processor.eventController.eventProvider = ValueFormatter(processor)
            processor.resumeReporting()
        }
    }
}
