/*
 * Keeps the player's state in one process-wide object: resources, level, the gold processing queue
 * and energy. The first getInstance(context) loads the state from preferences, and updateUserInfo
 * refreshes it from a UserInfo later. The setters for treasures, level, food and money pass the
 * previous value to the ChangeListener, but only when the value actually changes. updateQueue
 * advances GoldProcessing and Energy against the local clock in whole seconds. GoldProcessing
 * credits treasures at the pirates' combined speed. The pirates manager is built lazily from
 * userInfo, so updateUserInfo must run before it is first read.
 */
package org.talvalio.hunters.data

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log

import com.alibaba.fastjson.JSON

import java.util.Date

import org.talvalio.hunters.api.request.response.GameHistoryResponse
import org.talvalio.hunters.api.request.response.state.Event
import org.talvalio.hunters.api.request.response.user.ResponsePirate
import org.talvalio.hunters.api.request.response.user.UserInfo
import org.talvalio.hunters.data.manager.PiratesManager
import org.talvalio.hunters.settings.Settings
import org.talvalio.hunters.storage.Config
import org.talvalio.hunters.storage.DataStorage
import org.talvalio.hunters.storage.Storage

/**
 * The constructor is private, so the companion's getInstance(context) is the only place a User is
 * created.
 */
class User private constructor() {
    private var changeListener: ChangeListener? = null
    private var eventsListener: EventsListener? = null
    private var token: String? = null
    var id: String? = null
        private set
    var availableVideoCount = 0

    private var userInfo: UserInfo? = null
    /**
     * Assigning the same value logs it but does not notify the listener.
     */
    var treasures = 0
        get() = field
        set(treasures) {
            val previousValue = field
            field = treasures
            Log.d("User", "treasures: " + field)
            if (previousValue != field) changeListener?.onTreasuresChanged(previousValue)
        }
        //inner class GoldProcessing
    var goldProcessing: GoldProcessing? = null
        private set

    var energy: Energy? = null
        private set
    var experience: Int? = 0
        private set
    var level = 1
        set(level) {
            val previousValue = field
            field = level
            if (previousValue != field) changeListener?.onLevelChanged(previousValue)
        }

    var food = 0
        set(food) {
            val previousValue = field
            field = food
            if (previousValue != field) changeListener?.onFoodChanged(previousValue)
        }
    var money = 0
        set(money) {
            val previousValue = field
            field = money
            if (previousValue != field && changeListener != null) changeListener!!.onMoneyChanged(
                previousValue
            )
        }
    private var _piratesManager: PiratesManager? = null
    var gameHistory =
        ArrayList<GameHistoryResponse.GameHistoryItem>()
    var gameHistoryInited = false

    /**
     * Returns the same value as money, typed as a nullable Int.
     */
    val money_2: Int?
        get() = money

    /**
     * Rounds money down to a multiple of 10; for example, 127 gives 120.
     */
    fun getMoneyToProcessing(): Int {
        return money - money % 10
    }

    /**
     * The manager is created on first read and seeded with userInfo's pirates. If userInfo is
     * still null, the cast to a non-null List throws.
     */
    val piratesManager: PiratesManager
        get() {
            if (_piratesManager == null) {
                _piratesManager =
                    PiratesManager(this)
                _piratesManager!!.updatePirates(userInfo?.pirates as List<ResponsePirate>)
            }
            return _piratesManager ?: throw AssertionError("Set to null by another thread")
        }

    /**
     * Each resource is assigned through its setter, so listeners fire for every value that
     * changed. goldProcessing and energy are replaced with new objects rather than updated.
     */
    fun updateUserInfo(userInfo: UserInfo) {
        Log.d(LOG_TAG, "update userInfo")
        // This must come before the piratesManager read below, because a lazy first creation reads
        // userInfo.pirates.
        this.userInfo = userInfo
        treasures = userInfo.treasures
        money = userInfo.money
        food = userInfo.food
        experience = userInfo.experience
        level = userInfo.level
        goldProcessing =
            createFromResponse(
                userInfo.processingQueue as UserInfo.ProcessingQueue
            )
        energy =
            Energy.createFromResponse(userInfo.energy as UserInfo.Energy)
        // On the first call, the getter creates the manager, which already loads these pirates,
        // and then they are loaded again here.
        piratesManager.updatePirates(userInfo.pirates!!)
    }

    /**
     * This needs goldProcessing, so updateUserInfo must have run first; a null energy is skipped.
     */
    fun updateQueue() {
        goldProcessing!!.update()
        energy?.recalculate()
    }

    fun newEvents(list: List<Event>) {
        Log.d(LOG_TAG, "newEvents: list[" + list.size + "]")
        // Events are dropped when no listener is set.
        if (eventsListener != null) eventsListener!!.onNewEvents(list)
    }

    /**
     * The remainder is discarded; for example, 57 gives 5.
     */
    fun moneyToTreasures(goldMoney: Int): Int {
        return goldMoney / 10
    }

    fun addTreasures(treasures: Int) {
        // This goes through the treasures setter, so the ChangeListener is notified.
        this.treasures += treasures
    }

    fun setChangeListener(changeListener: ChangeListener) {
        // Only one listener is held; setting another replaces the first.
        this.changeListener = changeListener
    }

    fun setEventsListener(eventsListener: EventsListener) {
        this.eventsListener = eventsListener
    }

    /* Acs watch funcs */
    fun decrementVideoCount() {
        // The count is never taken below zero.
        if (availableVideoCount > 0) --availableVideoCount
    }

    val adCelWatchingAreAvailable: Boolean
        get() = availableVideoCount > 0

    interface ChangeListener {
        fun onTreasuresChanged(previousValue: Int)
        fun onMoneyChanged(previousValue: Int)
        fun onFoodChanged(previousValue: Int)
        fun onLevelChanged(previousValue: Int)
        fun onExperienceChanged(previousValue: Int)
    }

    interface EventsListener {
        fun onNewEvents(events: List<Event>)
    }

    fun logSerialize(): String {
        return "id=" + id + ";token=" + token + ";money=" + money.toString()
    }

    /**
     * lastUpdateTimestamp takes the server's timestamp, while elapsed time is later measured
     * against the local clock.
     */
    internal fun createFromResponse(processingQueue: UserInfo.ProcessingQueue): GoldProcessing {
        val goldProcessing = GoldProcessing()
        goldProcessing.timestampEnd = processingQueue.timestampEnd
        goldProcessing.expectedTreasures = processingQueue.expectedTreasures
        goldProcessing.lastUpdateTimestamp = processingQueue.currentTimestamp
        Log.d("goldProcessing", "expexted: $" + goldProcessing.expectedTreasures)
        return goldProcessing
    }

    /**
     * It is an inner class so it can read piratesManager and call the outer addTreasures.
     */
    inner class GoldProcessing {
        var timestampEnd = 0
        var expectedTreasures = 0
        var lastUpdateTimestamp = 0

        /*
            Обновляет данные : переносит время появления разбитых ящиков
         */
        fun update() {
            Log.d("user", "update goldProcessing: " + isActive)
            // Treasures still expected are credited even after timestampEnd has passed.
            if (expectedTreasures != 0) {
                // The speed is divided by 3600, which turns a per-hour rate into a per-second
                // rate.
                val treasuresPerSecond =
                    piratesManager.fullProcessingSpeed / 3600.toDouble()
                Log.d(
                    "user",
                    "update goldProcessing: " + passedTime() + " * " + treasuresPerSecond + " | " + piratesManager.fullProcessingSpeed
                )
                // Example: a speed of 360 gives 0.1 per second. After 25 seconds, floor(2.5)
                // credits 2, and the timestamp moves to now, so the leftover 5 seconds of progress
                // are lost.
                var expectedAmount =
                    Math.floor(passedTime() * treasuresPerSecond)
                        .toInt()
                if (expectedAmount == 0) {
                    // The timestamp is left unchanged here, so elapsed time keeps building across
                    // calls until at least one treasure is due.
                    Log.d("user", "update goldProcessing: toEarly")
                } else {
                    // This caps the credit at what remains; with 1 expected treasure and 2 due, 1
                    // is credited.
                    expectedAmount = Math.min(expectedAmount, expectedTreasures)
                    addTreasures(expectedAmount)
                    lastUpdateTimestamp = currentTimestamp()
                    expectedTreasures -= expectedAmount
                }
            }
        }

        internal fun passedTime(): Int {
            // The result is clamped to 0 when the local clock is behind the stored timestamp.
            return Math.max(0, currentTimestamp() - lastUpdateTimestamp)
        }

        val processingAsString: String
            get() = currentGoldProcessing.toString()

        val currentGoldProcessing: Int
            get() = expectedTreasures * 10

        /**
         * Example: a speed of 360 gives ceil(10) = 10 seconds. A speed of 7200 gives 2 per second
         * and ceil(0.5) = 1. The floor of 1 keeps results above zero, and a speed of 0 returns 0.
         */
        val secondsToNextProcessing: Int
            get() {
                if (!isActive) return 0
                val treasuresPerSecond =
                    piratesManager.fullProcessingSpeed / 3600.toDouble()
                return if (treasuresPerSecond == 0.0) {
                    0
                } else Math.max(
                    1,
                    Math.ceil(1 / treasuresPerSecond).toInt()
                )
            }
        /**
         * Processing is inactive when nothing is expected or the end time has passed.
         */
        val isActive: Boolean
            get() = !(expectedTreasures == 0 || currentTimestamp() > timestampEnd)
    }

    /**
     * Energy regains one unit per refillSpeed seconds, up to maxAmount, and is advanced lazily
     * from updateTimestamp.
     */
    class Energy {
        var amount = 0
            private set
        private var maxAmount = 0
        private var refillSpeed = 0
        private var updateTimestamp = 0

        internal fun recalculate() {
            val passedTime = Math.max(currentTimestamp() - updateTimestamp, 0)
            Log.d("user", "recalculate " + passedTime + "/" + refillSpeed)
            // The comparison is strict, so exactly refillSpeed seconds refills nothing yet.
            if (passedTime > refillSpeed) {
                val delta = Math.max(0, maxAmount - amount)
                // Example: refillSpeed 60, 150 seconds passed, amount 3 of 10. That gives delta 7,
                // refills 2, and amount 5, and updateTimestamp becomes now minus 30 so the partial
                // 30 seconds carry over.
                val refillsCount = passedTime / refillSpeed
                val value = Math.min(delta, refillsCount)
                Log.d("user", "recalculate vars $delta/$refillsCount/$value")
                if (value > 0) amount += value
                // Once energy is full, the clock restarts from now, so time spent full does not
                // count toward the next refill.
                if (amount >= maxAmount) updateTimestamp =
                    currentTimestamp() else updateTimestamp =
                    currentTimestamp() - passedTime % refillSpeed
            }
        }

        val isFull: Boolean
            get() = amount >= maxAmount

        /**
         * This recalculates first so the result reflects refills that are already due. Example: 20
         * seconds into a 60-second refill returns 40.
         */
        fun secondsToOneRefill(): Int {
            recalculate()
            val passedTime = Math.max(currentTimestamp() - updateTimestamp, 0)
            return if (!isFull) refillSpeed - passedTime else 0
        }

        val amountAsString: String
            get() = amount.toString()

        companion object {
            internal fun createFromResponse(energy: UserInfo.Energy): Energy {
                val e = Energy()
                e.amount = energy.amount
                e.maxAmount = energy.maxAmount
                // The refill clock starts from the local time of creation, not from a timestamp in
                // the response.
                e.updateTimestamp = currentTimestamp()
                e.refillSpeed = energy.refillSpeed
                return e
            }
        }
    }

    val levelAsString: String
        get() = level.toString()

    val foodAsString: String
        get() = food.toString()

    val moneyAsString: String
        get() = money.toString()

    /**
     * Returns 0 when Settings or its library is not available.
     */
    val nextLevelExperience: Int
        get() {
            var exp =
                0
            val settings = Settings.instance()
            if (settings != null && settings.library != null) exp =
                settings.library!!.getNextLevelExperience(level)
            return exp
        }

    companion object {

        private var LOG_TAG: String = "userInfo"

        private fun currentTimestamp(): Int {
            // The current time in whole seconds since the epoch, truncated to Int.
            return (Date().time / 1000).toInt()
        }

        /**
         * One Singleton
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: User? = null

        /**
         * This returns null until getInstance(context) has run once.
         */
        fun getInstance(): User? = instance

        /**
         * Only the first call reads storage; later calls ignore the context.
         */
        fun getInstance(context: Context): User {
            if (instance == null) {
                instance = User()
                instance!!.id = Storage.load(
                    context,
                    Config.USER_ID
                ) as String?
                instance!!.token = Storage.load(
                    context,
                    Config.TOKEN
                ) as String?
                // the day's video count from AUTH, until STATE brings a newer one
                instance!!.availableVideoCount = DataStorage.availableVideoAmount
                // stored user info is kept as a JSON string in the preferences
                val all = Storage.getPreferences(context).all
                val storedInfo: UserInfo? =
                    if (all[Config.USER_INFO] == null) null
                    else JSON.parseObject(all[Config.USER_INFO] as String, UserInfo::class.java)
                // The stored user info must exist; if the preferences lack it, storedInfo is null
                // and this throws.
                instance!!.updateUserInfo(storedInfo!!)
                Log.d(LOG_TAG,
                    "pirates: " + instance!!.userInfo!!.pirates!!.size)
            }
            return instance as User
        }
    }
}
