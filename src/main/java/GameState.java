/*
 * Runs a stock-and-serving simulation: money, four kinds of stock held in age buckets, weather and
 * temperature per phase, bought upgrades, and per-level statistics. startGame or a load from the
 * record store sets the state, prepareLevel begins a level, and advanceClock or runUntilStopped
 * then call tick repeatedly. Each tick spawns and updates Customer objects and steps a static
 * state machine that serves the head of the shared activeUnits queue and spends stock. When no
 * customer is alive, finishLevel ages the stock, scores the level, starts the next turn and saves.
 * The static methods all act on the object last passed to setInstance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * A single live object is expected: both the constructor and startGame register it through
 * setInstance, and the static state machine reaches money, stock and targets only through that
 * reference.
 */
public final class GameState {
    // per slot, three offers stored as pairs of stock amount and price
    private final short[][] configTable = {
            {12, 480, 24, 720, 48, 960},
            {50, 100, 200, 300, 500, 500},
            {12, 480, 20, 700, 50, 1500},
            {75, 100, 225, 235, 400, 375}
    };
    /**
     * clockTicks collects time scaled by timeScale; nextTick moves 70 per tick, so advanceClock
     * runs one tick for each 70 scaled units it is given.
     */
    private long clockTicks = 0;
    private long nextTick = 0;
    /**
     * Number of age buckets used in each row of history. Slot 1 has a single bucket, so
     * finishLevel expires all of its stock; slot 3 is never aged.
     */
    public static final int[] slotCounts;
    private short spawnThreshold; // chance out of 1000 that a spawned customer uses parseRoutes(true)
    /**
     * Set only in prepareLevel: 250 plus the level's rating times its percent over 100, then the
     * advertising bonus is added to form spawnThreshold.
     */
    private short baseCost;
    public short advertisingSpend;
    /**
     * Queue of customers waiting for service; updatePhase always serves firstElement, and the
     * clearing loops empty it when stock runs out.
     */
    public static Vector activeUnits = new Vector();
    public static int phaseState, // 0: serving customer, 1: processing delay, 2: stage cycle, 3: stopped, 4: waiting for slot 1 stock
            resultCode, // 0: ready, 1: in progress, 2: failure
            remainingUnits; // customers left to serve before the next stage check
    /**
     * targetCount ends up as the frame length of a stage cycle, rateBonus plus slotTargets[0]
     * times baseRate; cycleCounter counts frames spent in state 2. Both are reset by setInstance
     * and evaluateStage.
     */
    private static int pauseCounter, // frames left in the current processing delay
            countdown, // frames until the next stage step
            cycleCounter,
            targetCount,
            spawnIndex; // stage steps done in the current cycle
    /**
     * spawned counts spawns this level and is also the index used for the next cooldown spawn;
     * elapsedInPhase counts spawns since phaseIndex last moved.
     */
    public int spawned, elapsedInPhase, turn;
    public int stopReason = 0, // 1: no customers left, 2: out of money, 3: turn limit reached
            timeScale = 1; // time multiplier for game updates
    /**
     * The start values of money and initialMoney come from startGame: 4000 in mode 0 and 28000 in
     * mode 1.
     */
    public int money = 4000,
               initialMoney,
               cupPrice,
               diedCount,
               lostCount,
               blockedCount,
               savedCount,
               escapedCount,
               droppedCount,
               totalSpent,
               totalIncome,
               turnLength;
    public LevelConfig level;
    /**
     * slotDurations holds spawns per phase. lastCollected, usedAmounts and accumulated count units
     * per slot that expired at the last aging, were spent, or expired in total.
     */
    public int[] slotDurations = new int[3], lastCollected = new int[4], usedAmounts = new int[4], accumulated = new int[4];
    /**
     * Per slot, stock units by age, bucket 0 newest. Only the first slotCounts[slot] buckets are
     * summed, drained or shifted.
     */
    public int[][] history = new int[4][20];
    /**
     * Offers chosen but not yet paid: pendingCounts[slot][offer], committed by commitPending.
     */
    private int[][] pendingCounts = new int[4][3];
    /**
     * Money paid for each slot's stock over the game, split by getSpentShare and
     * getAccumulatedShare.
     */
    public int[] totals = new int[4];
    public short[] weather = new short[3];
    /**
     * Units taken per stage or serving: slot 0 and slot 2 per stage, slot 1 per served customer.
     * slotTargets[1] is also the input to computeUnitLimit.
     */
    public byte[] slotTargets = new byte[3];
    public byte[] temperatures = new byte[3];
    /**
     * Customer pool, refilled in prepareLevel; tick only updates the first level.interval entries.
     */
    public Customer[] units = new Customer[16];
    public boolean dirty = true;
    public byte optionTier = 0;
    /**
     * baseRate is the frame gap between slot 0 spends in a stage cycle, and highlightTimer counts
     * down by 2 per tick after grantReward sets it to 50.
     */
    public byte phaseIndex = 0, mode, baseRate = 25, highlightTimer;
    /**
     * unlockFlags[0] and unlockFlags[1] become 1 after a save in mode 0 or mode 1; they are kept
     * in their own record store.
     */
    public byte[] unlockFlags = new byte[2];
    public byte tutorialFlag[] = new byte[1];
    // Per-level stats, indexed by level number
    public int[] completedPerLevel = new int[5], deathsPerLevel = new int[5], targetPerLevel = new int[5], ratingPerLevel = new int[5], percentPerLevel = new int[5];
    public boolean unlocked[] = new boolean[6];
    public static boolean hardMode = false;
    /**
     * Stock cap per option tier and slot; tryAddPending refuses orders that would push held plus
     * pending stock past it.
     */
    public static final int unlockBudgets[][] = {{100, 100, 200, 200}, {300, 300, 500, 400}, {900, 900, 900, 900}};
    /**
     * Price of each entry in unlocked; canUnlock compares it with money.
     */
    public static final int unlockCosts[] = {14999, 39999, 24999, 24999, 44999, 99999};
    public int rateBonus = 25;
    public int waitDelay = 50;
    /**
     * Counts ticks while unlocked[1] is set; every 20th tick adds one free unit of slot 1.
     */
    private int freeUnitTicks;
    private static GameState instance;

    static {
        slotCounts = new int[]{5, 1, 20, 20};
    }

    /**
     * Registers this object before loading, so static state is reset even if the unlock-flag read
     * fails.
     */
    public GameState() {
        setInstance(this);
        loadOrSaveRecord(true, 1);
    }

    /**
     * Restores defaults, then applies bought upgrades: unlocked[0] shortens the slot 0 spend gap
     * to 5 frames, unlocked[2] cuts the serving delay to 10, and unlocked[5] outranks unlocked[4]
     * for optionTier. rateBonus never changes.
     */
    public void applyUpgrades() {
        baseRate = 25;
        rateBonus = 25;
        waitDelay = 50;
        if (unlocked[0]) baseRate = 5;
        if (unlocked[2]) waitDelay = 10;
        if (unlocked[5]) optionTier = 2;
        else if (unlocked[4]) optionTier = 1;
        else optionTier = 0;
    }

    /**
     * Slot 1 holds the unlock flags, slot 4 the tutorial flag, and slots 2 and 3 the full game
     * state for mode 0 and mode 1. Returns false on any exception. The read and write branches
     * must keep the same field order and types, or loaded saves will be misread.
     */
    public boolean loadOrSaveRecord(boolean load, int slot) {
        RecordStore recordStore = null;
        boolean newRecord = false;
        // Index 0 is null so slot numbers 1 to 4 index the names directly.
        String[] recordStoreModes = new String[]{null, "LemSaveInfo", "LemCareer", "LemChallenge", "LemOptions"};
        try {
            // Opening without create separates a missing store, which is then created and seeded,
            // from other errors, which return false at once.
            recordStore = RecordStore.openRecordStore(recordStoreModes[slot], false);
        } catch (RecordStoreNotFoundException e) {
            newRecord = true;
        } catch (Exception e) {
            return false;
        }
        try {
            if (newRecord) {
                recordStore = RecordStore.openRecordStore(recordStoreModes[slot], true);
                // A new slot 1 store starts with both flags 0 and a new slot 4 store with the
                // tutorial flag 1; loading slot 1 then returns right away with the zero flags.
                if (slot == 1) {
                    unlockFlags[0] = 0;
                    unlockFlags[1] = 0;
                    recordStore.addRecord(unlockFlags, 0, unlockFlags.length);
                } else if (slot == 4) {
                    tutorialFlag[0] = 1;
                    recordStore.addRecord(tutorialFlag, 0, tutorialFlag.length);
                }
                if (load) {
                    if (slot == 1) {
                        recordStore.closeRecordStore();
                        return true;
                    }
                }
            }
            ByteArrayOutputStream byteOutput = null;
            DataOutputStream dataOutput = null;
            ByteArrayInputStream byteInput = null;
            DataInputStream dataInput = null;
            if (load) {
                // Reads the record with the highest ID. Saving deletes and recreates the store, so
                // each store holds one record. A new store for slot 2 or 3 has no record, so
                // getRecord throws and the method returns false.
                byteInput = new ByteArrayInputStream(recordStore.getRecord(recordStore.getNextRecordID() - 1));
                dataInput = new DataInputStream(byteInput);
                if (slot == 1) {
                    for (int i = 0; i < unlockFlags.length; i++) {
                        unlockFlags[i] = dataInput.readByte();
                    }
                } else if (slot == 4) {
                    tutorialFlag[0] = dataInput.readByte();
                } else {
                    totalSpent = dataInput.readInt();
                    mode = dataInput.readByte();
                    money = dataInput.readInt();
                    initialMoney = dataInput.readInt();
                    advertisingSpend = dataInput.readShort();
                    turn = dataInput.readInt();
                    // Only the level number is stored; the LevelConfig is rebuilt from it below.
                    int levelNum = dataInput.readInt();
                    stopReason = dataInput.readInt();
                    for (int i = 0; i < slotTargets.length; i++) {
                        slotTargets[i] = dataInput.readByte();
                    }
                    cupPrice = dataInput.readInt();
                    for (int i = 0; i < 4; i++) {
                        for (int j = 0; j < 20; j++) {
                            history[i][j] = dataInput.readInt();
                        }
                    }
                    for (int i = 0; i < usedAmounts.length; i++) {
                        usedAmounts[i] = dataInput.readInt();
                    }
                    for (int i = 0; i < accumulated.length; i++) {
                        accumulated[i] = dataInput.readInt();
                    }
                    for (int i = 0; i < totals.length; i++) {
                        totals[i] = dataInput.readInt();
                    }
                    for (int i = 0; i < weather.length; i++) {
                        weather[i] = dataInput.readShort();
                    }
                    for (int i = 0; i < temperatures.length; i++) {
                        temperatures[i] = dataInput.readByte();
                    }
                    for (int i = 0; i < unlocked.length; i++) {
                        unlocked[i] = dataInput.readBoolean();
                    }
                    for (int i = 0; i < 5; i++) {
                        completedPerLevel[i] = dataInput.readInt();
                        deathsPerLevel[i] = dataInput.readInt();
                        targetPerLevel[i] = dataInput.readInt();
                        ratingPerLevel[i] = dataInput.readInt();
                        percentPerLevel[i] = dataInput.readInt();
                    }
                    // Derived values are not saved: upgrade effects and turnLength are recomputed
                    // from unlocked and mode.
                    applyUpgrades();
                    turnLength = mode == 0 ? 30 : 15;
                    level = new LevelConfig(levelNum);
                }
                byteInput.close();
                dataInput.close();
            } else {
                // Deleting and recreating the store before adding keeps a single record per store,
                // which the read branch depends on.
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(recordStoreModes[slot]);
                recordStore = RecordStore.openRecordStore(recordStoreModes[slot], true);
                if (slot == 1) {
                    recordStore.addRecord(unlockFlags, 0, unlockFlags.length);
                } else if (slot == 4) {
                    recordStore.addRecord(tutorialFlag, 0, tutorialFlag.length);
                } else {
                    byteOutput = new ByteArrayOutputStream();
                    dataOutput = new DataOutputStream(byteOutput);
                    dataOutput.writeInt(totalSpent);
                    dataOutput.writeByte(mode);
                    dataOutput.writeInt(money);
                    dataOutput.writeInt(initialMoney);
                    dataOutput.writeShort(advertisingSpend);
                    dataOutput.writeInt(turn);
                    dataOutput.writeInt(level.levelNumber);
                    dataOutput.writeInt(stopReason);
                    for (int i = 0; i < slotTargets.length; i++) {
                        dataOutput.writeByte(slotTargets[i]);
                    }
                    dataOutput.writeInt(cupPrice);
                    for (int i = 0; i < 4; i++) {
                        for (int j = 0; j < 20; j++) {
                            dataOutput.writeInt(history[i][j]);
                        }
                    }
                    for (int i = 0; i < usedAmounts.length; i++) {
                        dataOutput.writeInt(usedAmounts[i]);
                    }
                    for (int i = 0; i < accumulated.length; i++) {
                        dataOutput.writeInt(accumulated[i]);
                    }
                    for (int i = 0; i < totals.length; i++) {
                        dataOutput.writeInt(totals[i]);
                    }
                    for (int i = 0; i < weather.length; i++) {
                        dataOutput.writeShort(weather[i]);
                    }
                    for (int i = 0; i < temperatures.length; i++) {
                        dataOutput.writeByte(temperatures[i]);
                    }
                    for (int i = 0; i < unlocked.length; i++) {
                        dataOutput.writeBoolean(unlocked[i]);
                    }
                    for (int i = 0; i < 5; i++) {
                        dataOutput.writeInt(completedPerLevel[i]);
                        dataOutput.writeInt(deathsPerLevel[i]);
                        dataOutput.writeInt(targetPerLevel[i]);
                        dataOutput.writeInt(ratingPerLevel[i]);
                        dataOutput.writeInt(percentPerLevel[i]);
                    }
                    byte[] savedData = byteOutput.toByteArray();
                    // The flag for the current mode is set before the flags store is rewritten
                    // below, so the next load of slot 1 shows this save exists.
                    if (mode == 0) {
                        unlockFlags[0] = 1;
                        recordStore.addRecord(savedData, 0, savedData.length);
                    } else {
                        unlockFlags[1] = 1;
                        recordStore.addRecord(savedData, 0, savedData.length);
                    }
                    // The game-state store is closed first; the same variable is then reused for
                    // the slot 1 store, which the final close handles.
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore(recordStoreModes[1]);
                    recordStore = RecordStore.openRecordStore(recordStoreModes[1], true);
                    recordStore.addRecord(unlockFlags, 0, unlockFlags.length);
                    byteOutput.close();
                    dataOutput.close();
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception closeError) {}
            return false;
        }
        return true;
    }

    /**
     * Mode 0 gets 4000 money and 30-frame-based turnLength 30; mode 1 gets 28000, turnLength 15,
     * sets the static hardMode and ends at turn 30.
     */
    public void startGame(byte mode) { // called on new game, setting initial values
        int i, j;
        this.mode = mode;
        if (this.mode == 1) {
            hardMode = true;
        }
        setInstance(this);
        for (i = 0; i < 4; i++) {
            for (j = 0; j < 20; j++) {
                history[i][j] = 0;
            }
            lastCollected[i] = 0;
            usedAmounts[i] = 0;
            accumulated[i] = 0;
            totals[i] = 0;
        }
        totalSpent = 0;
        slotTargets[0] = 4; // default inventory targets
        slotTargets[2] = 2;
        slotTargets[1] = 2;
        // Every new game starts on level 0, which is the only level given a target and rating
        // below.
        level = new LevelConfig(0);
        cupPrice = 100;
        temperatures[0] = 20; // default temperature
        temperatures[1] = 20;
        temperatures[2] = 20;
        money = mode == 0 ? 4000 : 28000;
        initialMoney = mode == 0 ? 4000 : 28000;
        turnLength = mode == 0 ? 30 : 15;
        for (i = 0; i < 6; i++) {
            unlocked[i] = false;
        }
        applyUpgrades();
        for (i = 0; i < 5; i++) {
            completedPerLevel[i] = 0;
            deathsPerLevel[i] = 0;
            targetPerLevel[i] = 0;
            ratingPerLevel[i] = 0;
            percentPerLevel[i] = 100;
        }
        targetPerLevel[0] = 300;
        ratingPerLevel[0] = 100;
        // Starting at -1 lets advanceTurn run its normal rolls and bring turn to 0.
        turn = -1; // advanceTurn raises it to 0
        spawnThreshold = 0;
        advertisingSpend = 0;
        stopReason = 0;
        advanceTurn();
    }

    public void advanceTurn() { // starts a new turn, rerolling temperatures and weather
        turn++;
        phaseIndex = 0;
        timeScale = 1;
        // A turn can end the game: mode 1 stops with reason 3 on reaching turn 30, and any mode
        // stops with reason 2 when slot 3 is empty and less than 100 money remains.
        if (turn == 30 && mode == 1) {
            stopReason = 3;
            hardMode = false;
        }
        if (getSlotTotal(3) < 1 && money < 100) {
            stopReason = 2; // out of funds
        }
        // Temperature drifts each turn. temperatures[0] moves within 10 of the last
        // temperatures[2], temperatures[1] sits 2 to 7 above it, and temperatures[2] 2 to 7 below
        // temperatures[1]. Above 40, a temperature becomes 40 unless randomRange(1, 10) gives 10, in
        // which case it is kept, or redrawn in 41 to 49 if above 49. The floor is 10.
        temperatures[0] = (byte) (temperatures[2] + GameMidlet.randomInt(-10, 10));
        if (temperatures[0] > 40) {
            temperatures[0] = (byte) (GameMidlet.randomInt(1, 10) != 10 ? 40 : temperatures[0] > 49 ? GameMidlet.randomInt(41, 49) : temperatures[0]);
        } else if (temperatures[0] < 10) {
            temperatures[0] = 10;
        }
        temperatures[1] = (byte) (temperatures[0] + GameMidlet.randomInt(2, 7));
        if (temperatures[1] > 40) {
            temperatures[1] = (byte) (GameMidlet.randomInt(1, 10) != 10 ? 40 : temperatures[1] > 49 ? GameMidlet.randomInt(41, 49) : temperatures[1]);
        }
        if (temperatures[1] < 10) {
            temperatures[1] = 10;
        }
        temperatures[2] = (byte) (temperatures[1] + GameMidlet.randomInt(-7, -2));
        if (temperatures[2] > 40) {
            temperatures[2] = (byte) (GameMidlet.randomInt(1, 10) != 10 ? 40 : temperatures[2] > 49 ? GameMidlet.randomInt(41, 49) : temperatures[2]);
        }
        if (temperatures[2] < 10) {
            temperatures[2] = 10;
        }
        // Weights sum to 100, so a draw of 0 to 99 gives weather 0 and 5 10 each and weather 1 to 4
        // 20 each. For example, draw 35: sums 10, 30, 50 stop at index 3, giving weather 2.
        int[] weatherWeights = new int[]{10, 20, 20, 20, 20, 10};
        int total = GameMidlet.randomInt(0, 99);
        int cumulative = 0, weatherIndex = 0;
        while (cumulative <= total) {
            cumulative += weatherWeights[weatherIndex];
            weatherIndex++;
        }
        // The loop stops one past the chosen index, hence the minus one.
        weather[0] = (byte) (weatherIndex - 1); // weighted pick of the weather from 0 to 5
        // Draws 1 and 5 move weather[1] one step from weather[0]; other draws keep it. weather[2]
        // follows weather[1] the same way.
        switch (GameMidlet.randomInt(1, 5)) {
            case 1:
                weather[1] = (byte) (weather[0] > 0 ? weather[0] - 1 : 0);
                break;
            case 5:
                weather[1] = (byte) (weather[0] < 5 ? weather[0] + 1 : 5);
                break;
            default:
                weather[1] = weather[0];
        }
        switch (GameMidlet.randomInt(1, 5)) {
            case 1:
                weather[2] = (byte) (weather[1] > 0 ? weather[1] - 1 : 0);
                break;
            case 5:
                weather[2] = (byte) (weather[1] < 5 ? weather[1] + 1 : 5);
                break;
            default:
                weather[2] = weather[1];
        }
        // Weather values must stay 0 to 5 because prepareLevel uses them to index level.offsets.
        for (int i = 0; i < 3; i++) {
            if (weather[i] > 5) {
                 weather[i] = 5;
            }
            if (weather[i] < 0) { 
                weather[i] = 0;
            }
        }
    }

    public void prepareLevel() { // resets per-level state before a level starts
        clockTicks = 0;
        nextTick = 0;
        timeScale = 1;
        phaseIndex = 0;
        highlightTimer = 0;

        // Cleared so the first tick of the level spawns a customer at once.
        spawnCooldown = 0;
        timeScale = 1;
        phaseState = 0;
        lostCount = 0;
        blockedCount = 0;
        escapedCount = 0;
        droppedCount = 0;
        diedCount = 0;
        savedCount = 0;
        totalIncome = 0;
        for (short i = 0; i < 3; i++) {
            // Draws 1 and 7 move the weather one step. Temperatures then drift by up to 3 and are
            // clamped to 10 to 40.
            switch ((short) GameMidlet.randomInt(1, 7)) {
                case 1:
                    weather[i] = (short) (weather[i] > 0 ? weather[i] - 1 : 0);
                    break;
                case 7:
                    weather[i] = (short)(weather[i] < 5 ? weather[i] + 1 : 5);
                    break;
                default:
                    break;
            }
        }
        for (short i = 0; i < 3; i++) {
            temperatures[i] = (byte) (temperatures[i] + GameMidlet.randomInt(-3, 3));
            if (temperatures[i] > 40) {
                temperatures[i] = 40;
            }
            if (temperatures[i] < 10) {
                temperatures[i] = 10;
            }
        }
        // The level's goalScore and the advertising spend are both paid when the level starts;
        // canSwitchLevel checked only that goalScore was affordable.
        money = money - level.goalScore;
        dirty = true;
        money = money - advertisingSpend;
        for (short i = 0; i < 3; i++) {
            int baseValue = level.coins;
            // Each step cuts a percentage. Example: coins 300 and offsets[weather] 20 give 240.
            // Temperature 22 gives category (22 - 5) / 5 = 3, and tiers[3] of 10 gives 216. Each of
            // the three phases then lasts 72 spawns.
            int adjustedValue = baseValue - ((baseValue * level.offsets[weather[i]]) / 100);
            // Temperature 10 maps to category 1 and 40 to 7. The clamps keep the index inside
            // level.tiers.
            int temperatureCategory = (temperatures[i] - 5) / 5;
            if (temperatureCategory >= level.tiers.length) {
                temperatureCategory = level.tiers.length - 1;
            }
            if (temperatureCategory < 0) {
                temperatureCategory = 0;
            }
            adjustedValue = adjustedValue - ((adjustedValue * level.tiers[temperatureCategory]) / 100);
            slotDurations[i] = adjustedValue / 3;
            if (slotDurations[i] < 0) {
                slotDurations[i] = 0;
            }
        }
        // With startGame defaults for level 0, rating 100 and percent 100, baseCost is 250 + 100 =
        // 350.
        baseCost = 250;
        baseCost += ratingPerLevel[level.levelNumber] * percentPerLevel[level.levelNumber] / 100;
        // advertisingSpend is a short, so its square fits an int. Division runs left to right:
        // advertisingSpend 1000 gives 1000000 / 2000 = 500, then 1500, 150, 4500, 45.
        int advertisingBonus = advertisingSpend * advertisingSpend / 2000 * 3 / 10 * 30 / 100;
        spawnThreshold = (short) (baseCost + advertisingBonus);
        if (spawnThreshold > 900) {
            // Values above 900 are replaced by a random 880 to 920.
            spawnThreshold = (short) (880 + GameMidlet.randomInt(0, 40));
        }
        // All 16 pool entries are rebuilt; tick replaces them through spawnUnit as the level runs.
        for (int i = 0; i < 16; i++) {
            int unitType = level.pickIndex();
            int[] route = level.parseRoutes(true);
            units[i] = new Customer(this, getUnitConfig(unitType), route);
        }
        spawned = 0;
        elapsedInPhase = 0;
        // Starting a stage spends slot 2 and slot 0 targets and sets how many customers may be
        // served before evaluateStage runs.
        beginStage();
        stopReason = 0;
    }

    /**
     * Runs from tick when no customer is alive. advanceTurn here may replace stopReason 1 with 2
     * or 3.
     */
    private void finishLevel() { // end of level: inventory carryover and level rating
        for (int i = 0; i < 3; i++) {
            // Slot 3 is never aged, and slot 0 is skipped when unlocked[3] is bought.
            if (!unlocked[3] || i != 0) {
                int slotCount = slotCounts[i];
                // The oldest used bucket expires into accumulated, every bucket moves one step
                // older, and bucket 0 is emptied. For slot 0 with 5 buckets, bucket 4 expires and
                // buckets 3 to 0 move to 4 to 1.
                lastCollected[i] = history[i][slotCount - 1];
                accumulated[i] = accumulated[i] + lastCollected[i];
                for (int j = 0; j < slotCounts[i] - 1; j++) {
                    int lastIdx = slotCounts[i] - 1 - j;
                    history[i][lastIdx] = history[i][lastIdx - 1];
                }
                history[i][0] = 0;
            }
        }
        if (targetPerLevel[level.levelNumber] != 0) {
            // Share of the target not lost to deaths, floored at 1. Example: target 300 and 30
            // deaths give 270 * 100 / 300 = 90.
            percentPerLevel[level.levelNumber] = ((targetPerLevel[level.levelNumber] - deathsPerLevel[level.levelNumber]) * 100) / targetPerLevel[level.levelNumber];
        } else {
            percentPerLevel[level.levelNumber] = 0;
        }
        if (percentPerLevel[level.levelNumber] < 1) {
            percentPerLevel[level.levelNumber] = 1;
        }
        if (level.coins * turnLength != 0) {
            // Example: target 300, coins 300 and turnLength 30 give 300 * 750 / 9000 = 25. The
            // result is capped at 750.
            ratingPerLevel[level.levelNumber] = (targetPerLevel[level.levelNumber] * 75 * 10) / (level.coins * this.turnLength);
        } else {
            ratingPerLevel[level.levelNumber] = 0;
        }
        if (ratingPerLevel[level.levelNumber] > 750) {
            ratingPerLevel[level.levelNumber] = 750;
        }
        advanceTurn();
        // Runs after aging has emptied slot 1's single bucket, so the upgrade starts each level
        // with 100 units of slot 1.
        if (unlocked[1]) {
            history[1][0] = 100;
        }
        // Saves to store 2 in mode 0 and store 3 otherwise; the result is ignored.
        loadOrSaveRecord(false, mode == 0 ? 2 : 3);
    }

    /**
     * Index 4 is refused once index 5 is owned, since index 5 already sets the higher option tier.
     */
    public boolean canUnlock(int index) {
        if (index == 4 && unlocked[5]) {
            return false;
        }
        return unlockCosts[index] <= money && !unlocked[index];
    }

    public boolean purchaseUnlock(int index) {
        if (!canUnlock(index)) {
            return false;
        }
        unlocked[index] = true;
        totalSpent += unlockCosts[index];
        dirty = true;
        money = money - unlockCosts[index];
        // Index 1 adds 100 slot 1 units at once, capped by the budget of the tier in force before
        // applyUpgrades runs.
        if (index == 1) {
            int currentValue = history[1][0];
            currentValue = currentValue + 100;
            history[1][0] = Math.min(currentValue, unlockBudgets[optionTier][1]);
        }
        applyUpgrades();
        return true;
    }

    /**
     * Sums the average cost of what one serving uses: slot 0 and slot 2 stage amounts spread over
     * the computeUnitLimit servings of a stage, plus one slot 3 unit and the slot 1 amount used
     * per serving.
     */
    public int computeRating() {
        int slot0Value = getSlotShare(0, slotTargets[0]);
        int slot2Value = getSlotShare(2, slotTargets[2]);
        int slot3Value = getSlotShare(3, 1);
        int slot1Value = getSlotShare(1, slotTargets[1]);
        int capacity = computeUnitLimit(slotTargets[1]);
        return ((slot0Value + slot2Value) / capacity) + slot3Value + slot1Value;
    }

    /**
     * Takes units from the oldest used bucket first, moving toward bucket 0, and stops as soon as
     * the amount is covered.
     */
    private void drainSlot(int slot, int amount) {
        int remaining = amount;
        int j = slotCounts[slot] - 1;
        while (j >= 0) {
            if (history[slot][j] > remaining) {
                history[slot][j] = history[slot][j] - remaining;
                remaining = 0;
            } else if (history[slot][j] > 0) {
                remaining -= history[slot][j];
                history[slot][j] = 0;
            }
            if (remaining < 1) {
                return;
            }
            j--;
        }
    }

    /**
     * Clamping to the held total means usedAmounts only counts units actually taken.
     */
    public void spendSlot(int slot, int amount) {
        dirty = true;
        if (amount > getSlotTotal(slot)) {
            amount = getSlotTotal(slot);
        }
        drainSlot(slot, amount);
        usedAmounts[slot] = usedAmounts[slot] + amount;
    }

    public int getSlotTotal(int slot) {
        int i = slot;
        int sum = 0;
        for (int j = 0; j < slotCounts[i]; j++) {
            sum += history[i][j];
        }
        return sum;
    }

    /**
     * Price of capacity units at the average price of stock still held. Example: 10 units held
     * worth 500 give 5 * 500 / 10 = 250 for capacity 5.
     */
    public int getSlotShare(int slot, int capacity) {
        return getSlotTotal(slot) != 0 ? (capacity * getAvailable(slot)) / getSlotTotal(slot) : 0;
    }

    public int getTotalValue() {
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            sum += getAvailable(i);
        }
        return sum;
    }

    /**
     * Money paid minus the shares of units spent and expired, so what remains is the value of
     * stock still held.
     */
    public int getAvailable(int i) {
        return (totals[i] - getSpentShare(i)) - getAccumulatedShare(i);
    }

    /**
     * usedAmounts out of all units ever held (held, expired and spent), applied to totals.
     * Example: 20 held, 10 expired, 30 used and totals 600 give 30 * 600 / 60 = 300.
     */
    public int getSpentShare(int i) {
        if (getSlotTotal(i) + accumulated[i] + usedAmounts[i] != 0) {
            return (usedAmounts[i] * totals[i]) / ((getSlotTotal(i) + accumulated[i]) + usedAmounts[i]);
        }
        return 0;
    }

    public int getAccumulatedShare(int i) {
        if (getSlotTotal(i) + accumulated[i] + usedAmounts[i] != 0) {
            return (accumulated[i] * totals[i]) / ((getSlotTotal(i) + accumulated[i]) + usedAmounts[i]);
        }
        return 0;
    }

    /**
     * Returns the outcome whose count is highest and above 5, with earlier checks winning ties: 1
     * lost, 0 blocked, 3 died, 2 escaped. If none passes 5, it returns 5 when fewer than 15
     * outcomes were recorded and 4 otherwise.
     */
    public int getDominantResult() {
        int maxVal = 5;
        int result = 4;
        int totalOutcomes = (savedCount + lostCount) + blockedCount;
        totalOutcomes += diedCount;
        if (totalOutcomes < 15) {
            result = 5;
        }
        if (lostCount > maxVal) {
            maxVal = lostCount;
            result = 1;
        }
        if (blockedCount > maxVal) {
            maxVal = blockedCount;
            result = 0;
        }
        if (diedCount > maxVal) {
            maxVal = diedCount;
            result = 3;
        }
        if (escapedCount > maxVal) {
            int maxVal2 = escapedCount;
            result = 2;
        }
        return result;
    }

    /**
     * The total leaves escapedCount out. Example: saved 40, escaped 10, lost 5, blocked 5, died 0
     * give 30 * 100 / 50 = 60.
     */
    public int getPercentChange() {
        int total = lostCount + blockedCount + diedCount + savedCount;
        if (savedCount != 0) {
            return ((savedCount - escapedCount) * 100) / total;
        }
        return 0;
    }

    /**
     * Money is checked against goalScore only here; prepareLevel deducts it.
     */
    public boolean canSwitchLevel(LevelConfig newLevel) {
        boolean canAfford = money >= newLevel.goalScore;
        boolean differentLevel = level.levelNumber != newLevel.levelNumber;
        return canAfford && differentLevel;
    }

    /**
     * The current level is kept when the switch is refused.
     */
    public boolean selectLevel(byte levelNumber) {
        LevelConfig newLevel = new LevelConfig(levelNumber);
        if (canSwitchLevel(newLevel)) {
            level = newLevel;
            return true;
        } else {
            newLevel = null;
            return false;
        }
    }

    /**
     * Level 4 ignores weather and always reports 20.
     */
    public int currentTemperature() {
        if (level.levelNumber == 4) {
            return 20;
        }
        return temperatures[phaseIndex];
    }

    /**
     * A random draw under spawnThreshold picks parseRoutes(true). Each spawn counts toward spawned
     * and toward the current phase's length.
     */
    private void spawnUnit(int index) {
        if (GameMidlet.randomInt(0, 999) < spawnThreshold) {
            units[index] = new Customer(this, this.getUnitConfig(this.level.pickIndex()), level.parseRoutes(true));
        } else {
            units[index] = new Customer(this, this.getUnitConfig(this.level.pickIndex()), level.parseRoutes(false));
        }
        spawned++;
        elapsedInPhase++;
        units[index].startWalk();
    }

    /**
     * Returns a new 7-entry array for each of the 11 customer types; level.pickIndex must return 0
     * to 10, or the exception is thrown.
     */
    public int[] getUnitConfig(int index) {
        switch (index) {
            case 0:
                return new int[]{2, 60, 100, 15, 30, 210, 1};
            case 1:
                return new int[]{2, 70, 120, 20, 30, 250, 1};
            case 2:
                return new int[]{2, 70, 100, 25, 30, 250, 2};
            case 3:
                return new int[]{0, 35, 200, 20, 20, 400, 3};
            case 4:
                return new int[]{0, 50, 150, 15, 30, 300, 3};
            case 5:
                return new int[]{3, 70, 150, 20, 30, 300, 2};
            case 6:
                return new int[]{3, 50, 150, 20, 30, 350, 3};
            case 7:
                return new int[]{2, 70, 120, 15, 30, 250, 3};
            case 8:
                return new int[]{1, 100, 75, 10, 50, 150, 1};
            case 9:
                return new int[]{1, 100, 100, 15, 50, 150, 1};
            case 10:
                return new int[]{3, 70, 120, 15, 30, 250, 2};
            default:
                throw new RuntimeException("invalid configuration: " + index);
        }
    }

    /**
     * Called when service of a customer starts, before any stock is spent.
     */
    public void grantReward() {
        money = money + cupPrice;
        dirty = true;
        highlightTimer = 50;
        completedPerLevel[level.levelNumber]++;
        savedCount++;
        totalIncome += cupPrice;
    }

    public int spawnCooldown;

    /**
     * Ticks stop as soon as stopReason is set, even if scaled time remains.
     */
    public void advanceClock(long delta) {
        clockTicks += delta * timeScale;
        while (this.nextTick < this.clockTicks && stopReason == 0) {
            this.tick();
        }
    }

    public void runUntilStopped() {
        while (stopReason == 0) {
            this.tick();
        }
    }

    /**
     * One fixed step: move phases, spawn on a 15-tick cooldown, update customers, step the serving
     * state machine, and end the level when none is alive.
     */
    public void tick() {
        int aliveCount = 0;
        // elapsedInPhase counts spawns in this phase. Passing slotDurations moves phaseIndex, which
        // picks the temperature in currentTemperature.
        if (elapsedInPhase > slotDurations[phaseIndex]) {
            phaseIndex++;
            elapsedInPhase = 0;
        }
        nextTick += 70;
        // A cooldown of 15, lowered in the same tick, reaches 0 after 15 ticks, so these spawns
        // come one every 15 ticks until level.interval have appeared.
        if (spawned < level.interval) {
            if (spawnCooldown == 0) {
                spawnUnit(spawned);
                spawnCooldown = 15;
            }
            spawnCooldown--;
        }
        for (int i = 0; i < level.interval; i++) {
            units[i].update();
            if (units[i].state == 1) {
                units[i].advanceFrame();
            }
            // A customer in state 4 is replaced in the same pool entry while the spawn count is
            // below the sum of the three phase lengths; otherwise it is set to state 0.
            if (units[i].state == 4) {
                int remaining = (slotDurations[0] + slotDurations[1]) + slotDurations[2];
                if (spawned <= remaining - 1) {
                    spawnUnit(i);
                } else {
                    units[i].state = 0;
                }
            }
            aliveCount += units[i].state != 0 ? 1 : 0;
        }
        updatePhase();
        if (highlightTimer > 0) {
            highlightTimer = (byte) (highlightTimer - 2);
        }
        // Free slot 1 units go into bucket 0 with zero price while the slot holds 99 or fewer.
        if (unlocked[1]) {
            freeUnitTicks++;
            if (freeUnitTicks == 20) {
                freeUnitTicks = 0;
                if (getSlotTotal(1) <= 99) {
                    addTotals(1, 1, 0);
                    dirty = true;
                }
            }
        }
        if (aliveCount == 0) {
            stopReason = 1;
            finishLevel();
        }
    }

    /**
     * Refuses without change when money is short; otherwise it always marks state changed.
     */
    public boolean trySpend(int amount) {
        if (amount > money) {
            return false;
        }
        money = money - amount;
        dirty = true;
        return true;
    }

    /**
     * New stock goes into the newest bucket, so drainSlot uses it last.
     */
    public void addTotals(int slot, int count, int value) {
        history[slot][0] = history[slot][0] + count;
        totals[slot] = totals[slot] + value;
    }

    /**
     * Adds up the price of every pending offer; it gives the same sum as computeTotalValue.
     */
    public int computePendingCost() {
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
                sum += getValue(i, j) * getPendingCount(i, j);
            }
        }
        return sum;
    }

    public void clearPending() {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
                pendingCounts[i][j] = 0;
            }
        }
    }

    /**
     * Nothing is added unless the full pending price can be paid; on success each offer's stock
     * and price go to its slot and the orders are cleared.
     */
    public boolean commitPending() {
        if (trySpend(computePendingCost())) {
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 3; j++) {
                    addTotals(i, getCost(i, j) * getPendingCount(i, j), getValue(i, j) * getPendingCount(i, j));
                }
            }
            clearPending();
            return true;
        }
        return false;
    }

    public short getCost(int i, int j) {
        return configTable[i][j * 2];
    }

    public short getValue(int i, int j) {
        return configTable[i][(j * 2) + 1];
    }

    public int getPendingCount(int i, int j) {
        return pendingCounts[i][j];
    }

    /**
     * Pending price only; tryAddPending compares it with money.
     */
    public int computeTotalValue() {
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
                sum += configTable[i][(j * 2) + 1] * pendingCounts[i][j];
            }
        }
        return sum;
    }

    /**
     * Pending stock units for one slot.
     */
    private int computeCostFor(int index) {
        int sum = 0;
        int i = index;
        for (int j = 0; j < 3; j++) {
            sum += configTable[i][j * 2] * pendingCounts[i][j];
        }
        return sum;
    }

    /**
     * Needs both money for the price and room under the tier budget. Example in slot 0 at tier 0
     * (budget 100): 60 held plus a pending 24 allows offer 0 (60 + 24 + 12 = 96) but not offer 2
     * (60 + 24 + 48 = 132).
     */
    public boolean tryAddPending(int i, int j) {
        boolean withinFunds = computeTotalValue() + getValue(i, j) <= money;
        boolean withinBudget = getSlotTotal(i) + computeCostFor(i) + getCost(i, j) <= unlockBudgets[optionTier][i];
        if (withinFunds && withinBudget) {
            pendingCounts[i][j]++;
            return true;
        }
        return false;
    }

    /**
     * Returns false when the count is already 0, so counts never go negative.
     */
    public boolean tryRemovePending(int i, int j) {
        if (getPendingCount(i, j) <= 0) {
            return false;
        }
        pendingCounts[i][j]--;
        return true;
    }

    /**
     * Resets the static state machine to serving and the stage counters to 1; the activeUnits
     * queue itself is left as it is.
     */
    public static void setInstance(GameState gameState) {
        instance = gameState;
        activeUnits.ensureCapacity(5);
        cycleCounter = 1;
        targetCount = 1;
        phaseState = 0;
    }

    public static int indexOfUnit(Customer customer) {
        return activeUnits.indexOf(customer);
    }

    public static void addUnit(Customer customer) {
        activeUnits.addElement(customer);
    }

    public static void removeUnit(Customer customer) {
        activeUnits.removeElement(customer);
    }

    /**
     * Spends the stage's slot 2 and slot 0 amounts at once and allows
     * computeUnitLimit(slotTargets[1]) servings before the next check.
     */
    public static void beginStage() {
        instance.spendSlot(2, instance.slotTargets[2]);
        instance.spendSlot(0, instance.slotTargets[0]);
        remainingUnits = computeUnitLimit(instance.slotTargets[1]);
        resultCode = 0;
    }

    /**
     * Needs enough slot 2 and slot 0 stock for a full stage or sets failure; on success slot 2 is
     * spent now and slot 0 one unit at a time through advanceSpawn.
     */
    public static void evaluateStage() { // checks stock for the next stage
        instance.dirty = true;
        cycleCounter = 1;
        targetCount = 1;
        if (instance.getSlotTotal(2) < instance.slotTargets[2] || instance.getSlotTotal(0) < instance.slotTargets[0]) {
            resultCode = 2;
        } else {
            resultCode = 1;
            countdown = instance.rateBonus;
            instance.spendSlot(2, instance.slotTargets[2]);
            spawnIndex = 0;
            // Example: rateBonus 25, baseRate 25 and slotTargets[0] 4 give 125 frames: the first
            // spend at frame 25, then every 25 frames, and the stage ends at frame 125.
            targetCount = instance.rateBonus + (instance.slotTargets[0] * instance.baseRate);
        }
    }

    /**
     * Returns whether serving may go on. Missing slot 3, or missing slot 1 without the free slot 1
     * upgrade, stops play and counts every queued customer as a death; with the upgrade a slot 1
     * shortage only waits in state 4.
     */
    private static boolean updateWaitingState() {
        boolean proceed = true;
        if (instance.getSlotTotal(3) < 1 || !instance.unlocked[1] && instance.getSlotTotal(1) < instance.slotTargets[1]) {
            proceed = false;
            phaseState = 3;
            while (!activeUnits.isEmpty()) {
                Customer customer = (Customer) activeUnits.firstElement();
                if (customer != null) {
                    instance.deathsPerLevel[instance.level.levelNumber]++;
                    instance.diedCount++;
                    removeUnit(customer);
                    customer.startWalk();
                }
            }
        } else if (instance.unlocked[1] && instance.getSlotTotal(1) < instance.slotTargets[1]) {
            phaseState = 4;
            proceed = false;
        }
        return proceed;
    }

    /**
     * Equals 100 / (10 - target) rounded down for target 0 to 9. Example: target 2 gives base 12,
     * numerator 100 - 8 * 12 = 4 and 12 + 4 / 8 = 12; target 4 gives 14 + 16 / 6 = 16.
     */
    public static int computeUnitLimit(int target) {
        int base = 10 + ((10 * target) / 10);
        int numerator = 100 - ((10 - target) * base);
        int denominator = 10 - target;
        return base + (numerator / denominator);
    }

    /**
     * Each call spends one slot 0 unit until slotTargets[0] units are spent; the following call
     * starts a new stage with a fresh serving count.
     */
    public static void advanceSpawn() { // spends one unit of slot 0 per step until the target is reached
        instance.dirty = true;
        if (spawnIndex != instance.slotTargets[0]) {
            countdown = instance.baseRate;
            instance.spendSlot(0, 1);
            spawnIndex++;
        } else {
            remainingUnits = computeUnitLimit(instance.slotTargets[1]);
            resultCode = 0;
        }
    }

    /**
     * States 0 and 1 serve one customer at a time, state 2 restocks between stages, state 4 waits
     * for slot 1, and state 3 falls to default and stays until setInstance or prepareLevel resets
     * it.
     */
    public static void updatePhase() { // advances the customer service state machine
        Customer customer;
        switch (phaseState) {
            case 0:
                // Serving starts only when someone is queued and updateWaitingState allows it, so
                // an empty queue keeps state 0.
                if (!activeUnits.isEmpty() && updateWaitingState()) {
                    customer = (Customer) activeUnits.firstElement();
                    if (customer != null) {
                        // The cup price is paid when service starts. Stock is spent only after the
                        // waitDelay frames of state 1.
                        customer.state = 3;
                        instance.grantReward();
                        phaseState = 1;
                        pauseCounter = instance.waitDelay;
                    }
                }
                break;
            // After waitDelay frames the served customer's stock is spent and the customer leaves
            // the queue.
            case 1:
                pauseCounter--;
                if (pauseCounter == 0) {
                    instance.dirty = true;
                    instance.spendSlot(3, 1);
                    instance.spendSlot(1, instance.slotTargets[1]);
                    remainingUnits--;
                    customer = (Customer) activeUnits.firstElement();
                    customer.considerPurchase();
                    removeUnit(customer);
                    customer.startWalk();
                    // Any phaseState it sets is replaced just below; what remains is its clearing
                    // of the queue when stock has run out.
                    updateWaitingState();
                    if (remainingUnits != 0) {
                        phaseState = 0;
                    } else {
                        phaseState = 2;
                        evaluateStage();
                    }
                }
                break;
            // resultCode 1 keeps this state until advanceSpawn finishes the stage or evaluateStage
            // reports failure.
            case 2:
                cycleCounter++;
                countdown--;
                if (countdown == 0) {
                    advanceSpawn();
                }
                if (resultCode == 0) {
                    phaseState = 0;
                }
                if (resultCode == 2) { // stage failure condition
                    phaseState = 3;
                    // Every queued customer is counted as a death for this level and sent walking.
                    while (!activeUnits.isEmpty()) {
                        customer = (Customer) activeUnits.firstElement();
                        if (customer != null) {
                            instance.deathsPerLevel[instance.level.levelNumber]++;
                            instance.diedCount++;
                            removeUnit(customer);
                            customer.startWalk();
                        }
                    }
                }
                break;
            // Slot 1 refills here through the free-unit ticks; play then returns to a stage check
            // if no servings remain, or to serving otherwise.
            case 4:
                if (instance.getSlotTotal(1) >= instance.slotTargets[1]) {
                    if (remainingUnits == 0) {
                        phaseState = 2;
                        evaluateStage();
                    } else {
                        phaseState = 0;
                    }
                }
                break;
            default:
                break;
        }
    }
}
