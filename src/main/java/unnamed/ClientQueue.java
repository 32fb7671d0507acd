/*
 * Runs a customer queue as a tick-driven state machine that draws on GameModel's stock counters.
 * Callers add Monster entries to clients and call update once per tick. State 0 waits for a
 * customer who can be served, 1 counts down one serving and 2 runs a timed restock through
 * beginService and advanceStep. State 4 waits for stock 1 to return, and 3, which update has no
 * case for, stops serving. status marks the restock as done (0), running (1) or failed for lack of
 * stock (2).
 */
package unnamed;

import java.util.Vector;

public final class ClientQueue {

    public int state;

    /**
     * Kept in arrival order; update serves the first element.
     */
    public Vector clients = new Vector();
    private GameModel game;
    public int status;
    /**
     * Servings left before a restock; refilled from computeDuration and lowered once per served
     * customer.
     */
    public int remaining;
    private int timer;
    private int ticks;
    private int interval;
    /**
     * Ticks until the next advanceStep: basePrice at first, then lowRate for each step.
     */
    private int countdown;
    /**
     * Units of stock 0 taken so far in this restock.
     */
    private int counter;

    public ClientQueue(GameModel game) {
        this.game = game;
        clients.ensureCapacity(5);
        ticks = 1;
        interval = 1;
        state = 0;
    }

    public int indexOfClient(Monster client) {
        return clients.indexOf(client);
    }

    public void addClient(Monster client) {
        clients.addElement(client);
    }

    public void removeClient(Monster client) {
        clients.removeElement(client);
    }

    /**
     * Takes a whole batch of stock 2 and stock 0 at once and refills remaining, with no timed
     * restock.
     */
    public void reset() {
        game.discardStock(2, game.recipeAmounts[2]);
        game.discardStock(0, game.recipeAmounts[0]);
        remaining = computeDuration(game.recipeAmounts[1]);
        status = 0;
    }

    public void beginService() {
        game.dirtyFlag = true;
        ticks = 1;
        interval = 1;
        // A shortfall sets status 2, which update's case 2 turns into state 3 and an emptied
        // queue.
        if (game.stockOf(2) < game.recipeAmounts[2] || game.stockOf(0) < game.recipeAmounts[0]) {
            status = 2;
            return;
        }
        status = 1;
        countdown = game.basePrice;
        game.discardStock(2, game.recipeAmounts[2]);
        counter = 0;
        // Total restock length: basePrice 5, recipeAmounts[0] 3 and lowRate 2 give 5 + 3 * 2 = 11
        // ticks, matching the countdowns advanceStep sets.
        interval = game.basePrice + game.recipeAmounts[0] * game.lowRate;
    }

    private boolean canServe() {
        boolean result = true;
        // Needs one unit of stock 3 and, without upgrade 1, a full recipeAmounts[1] of stock 1;
        // otherwise every queued client is sent off and counted in spentByType for the current
        // level and in salesTypeThree.
        if (game.stockOf(3) < 1 || !game.upgrades[1] && game.stockOf(1) < game.recipeAmounts[1]) {
            result = false;
            state = 3;
            while (!clients.isEmpty()) {
                Monster client = (Monster) clients.firstElement();
                if (client != null) {
                    game.spentByType[game.currentEvent.level]++;
                    game.salesTypeThree++;
                    removeClient(client);
                    client.startMove();
                }
            }
            return result;
        }
        // With upgrade 1, a stock 1 shortage only pauses the queue in state 4 and keeps the
        // clients waiting.
        if (game.upgrades[1] && game.stockOf(1) < game.recipeAmounts[1]) {
            state = 4;
            result = false;
            return result;
        }
        return result;
    }

    /**
     * About 100 / (10 - level) in integer steps: level 2 gives 12 + (100 - 96) / 8 = 12, and level
     * 5 gives 15 + 25 / 5 = 20.
     */
    public int computeDuration(int level) {
        int baseCost = 10 + 10 * level / 10;
        int maxCost = 100;
        int actual = 10 - level;
        return baseCost + (maxCost - actual * baseCost) / actual;
    }

    public void advanceStep() {
        game.dirtyFlag = true;
        // The expiry after the last unit of stock 0 ends the restock and refills remaining.
        if (counter != game.recipeAmounts[0]) {
            countdown = game.lowRate;
            game.discardStock(0, 1);
            counter++;
            return;
        } else {
            remaining = computeDuration(game.recipeAmounts[1]);
            status = 0;
            return;
        }
    }

    public void update() {
        switch (state) {
            case 0: {
                if (!clients.isEmpty()) {
                    if (canServe()) {
                        Monster client = (Monster) clients.firstElement();
                        if (client == null) {
                            return;
                        }
                        client.state = 3;
                        game.advertise();
                        state = 1;
                        timer = game.adCost;
                    }
                    return;
                }
                return;
            }
            case 1: {
                if (--timer != 0) {
                    return;
                }
                game.dirtyFlag = true;
                game.discardStock(3, 1);
                game.discardStock(1, game.recipeAmounts[1]);
                remaining--;
                Monster client = (Monster) clients.firstElement();
                client.tryDodge();
                removeClient(client);
                client.startMove();
                // Empties the queue if stock just ran out; any state it sets is overwritten below.
                canServe();
                if (remaining == 0) {
                    state = 2;
                    beginService();
                    return;
                }
                state = 0;
                return;
            }
            case 2: {
                ticks++;
                if (--countdown == 0) {
                    advanceStep();
                }
                // beginService can set status 2 before any tick runs, so both outcomes are checked
                // on every tick.
                if (status == 0) {
                    state = 0;
                }
                if (status == 2) {
                    state = 3;
                    while (!clients.isEmpty()) {
                        Monster client = (Monster) clients.firstElement();
                        if (client != null) {
                            game.spentByType[game.currentEvent.level]++;
                            game.salesTypeThree++;
                            removeClient(client);
                            client.startMove();
                        }
                    }
                }
                return;
            }
            case 4: {
                if (game.stockOf(1) >= game.recipeAmounts[1]) {
                    if (remaining == 0) {
                        state = 2;
                        beginService();
                        return;
                    }
                    state = 0;
                }
                return;
            }
        }
    }
}
