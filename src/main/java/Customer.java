/**
 * Simulates one lemonade-stand customer who walks a polyline of coordinate pairs and decides
 * whether to buy. The constructor places it on the first pair and aims at the second; startWalk
 * must then be called to set state to 1, because update moves the customer only in that state.
 * Each update steps two pixels toward the current target and loads the next pair when it is
 * reached. At the level's max point it either counts a pass or runs attemptPurchase. A successful
 * purchase parks it in state 2, queued through GameState.addUnit, until params[1] runs out.
 * Outcomes go into shared GameState counters and into points, which stays visible for 16 ticks.
 */
public final class Customer {
    /**
     * Only 0 (new), 1 (walking), 2 (after a successful purchase roll) and 4 (last path pair
     * reached) are assigned; update acts on 1 and 2.
     */
    public int state = 0;
    /**
     * Sum of outcome values (1, 2, 4, 16, 32, 64, 128) set this tick; it is cleared once timer
     * drops below zero.
     */
    public int points;
    /**
     * Index of the current segment's start pair in path; it always advances by 2.
     */
    private int pathIndex = 0;
    /**
     * Used slots: 0 sprite block, 1 queue countdown, 2 reference price, 3 base temperature, 4 base
     * chance, 5 and 6 price-curve inputs.
     */
    private int[] params;
    /**
     * Values 0 to 3 match setMoveDirection's cases: 0 is +y, 1 is -y, 2 is +x, 3 is -x.
     */
    private int facing;
    private int frame = 0;
    public int posX;
    public int posY;
    public int drawX;
    public int drawY;
    private int targetX;
    private int targetY;
    private int stepX;
    private int stepY;
    /**
     * update tests positions for exact equality with the target, so each segment's length must be
     * a multiple of this step.
     */
    private int speed = 2;
    private int[] path;
    private GameState game;
    private int timer;

    /**
     * path needs at least four entries: a start pair and a target pair. params is changed in
     * place, so the caller's array sees the adjusted params[1]. That value gains 10 when the
     * current weather is above 3, and a negative result becomes 5.
     */
    public Customer(GameState game, int[] params, int[] path) {
        this.params = params;
        this.path = path;
        this.posX = path[0];
        this.posY = path[1];
        this.targetX = path[2];
        this.targetY = path[3];
        this.game = game;
        int comfortBase = 0;

        if (this.game.weather[this.game.phaseIndex] > 3) {
            comfortBase = 10;
        }

        this.params[1] += comfortBase;
        if (this.params[1] < 0) {
            this.params[1] = 5;
        }

        this.points = 0;
    }

    /**
     * Each params[0] block holds 20 frames and each facing holds 5. For example, params[0] = 1,
     * facing 2 and frame 3 give 20 + 10 + 3 = 33.
     */
    public int spriteIndex() {
        return this.params[0] * 5 * 4 + this.facing * 5 + this.frame;
    }

    public void advanceFrame() {
        this.frame = ++this.frame % 5;
    }

    /**
     * Later checks override earlier ones, so a vertical difference wins over a horizontal one;
     * equal positions leave facing unchanged.
     */
    public void faceTarget(int targetX, int targetY) {
        if (this.posX > targetX) {
            this.facing = 3;
        }

        if (this.posX < targetX) {
            this.facing = 2;
        }

        if (this.posY > targetY) {
            this.facing = 1;
        }

        if (this.posY < targetY) {
            this.facing = 0;
        }
    }

    /**
     * A dir outside 0 to 3 leaves both steps at 0, so the customer stands still.
     */
    public void setMoveDirection(int dir) {
        this.stepX = 0;
        this.stepY = 0;
        switch (dir) {
            case 0:
                this.stepY = this.speed;
                break;
            case 1:
                this.stepY = -this.speed;
                break;
            case 2:
                this.stepX = this.speed;
                break;
            case 3:
                this.stepX = -this.speed;
        }
    }

    private void attemptPurchase() {
        this.game.targetPerLevel[this.game.level.levelNumber]++;
        // Temperature margin as a percentage of the span up to 40, clamped to ±100. For example,
        // temperature 30 with params[3] at 20 gives 10 * 100 / 20 = 50.
        int temperatureScore = (this.game.currentTemperature() - this.params[3]) * 100 / (40 - this.params[3]) * 100 / 100;
        if (temperatureScore > 0 && temperatureScore > 100) {
            temperatureScore = 100;
        }

        if (temperatureScore < 0 && temperatureScore < -100) {
            temperatureScore = -100;
        }

        int priceDiff = this.game.cupPrice - this.params[2];
        // Integer division truncates, so a price gap from -9 to 9 gives a base of 0 and a
        // magnitude of 0 for any positive exponent.
        int magnitude = power(priceDiff / 10, this.params[6]);
        if (magnitude < 0) {
            magnitude = -magnitude;
        }

        // magnitude is made negative when the cup price is above params[2].
        if (priceDiff > 0) {
            magnitude = -magnitude;
        }

        // By precedence only params[2] is divided by 10 here. ratio is clamped to ±100 and only
        // decides whether a failed roll is counted as a loss.
        int ratio = 1000 * magnitude / power(this.params[5] - this.params[2] / 10, this.params[6]);
        if (ratio > 0 && ratio > 100) {
            ratio = 100;
        }

        if (ratio < 0 && ratio < -100) {
            ratio = -100;
        }

        // For example, base chance 40, temperatureScore 50 and cup price 20 above params[2] give
        // 40 + 50 - 20 = 70.
        int chance = this.params[4] + temperatureScore - priceDiff;
        if (GameMidlet.randomInt(0, 100) <= chance) {
            this.state = 2;
            this.faceTarget(this.game.level.minX, this.game.level.minY);
            GameState.addUnit(this);
            this.frame = 0;
        } else if (temperatureScore + ratio < 0 && ratio < 0) {
            this.game.deathsPerLevel[this.game.level.levelNumber]++;
            this.game.lostCount++;
            ++this.points;
            this.timer = 15;
        }

    }

    /**
     * Each problem adds a flag to feedback and lowers threshold by 40 to 60. A roll above
     * threshold then shows all the flags and counts an escape.
     */
    public void considerPurchase() {
        int feedback = 0;
        int threshold = 100;
        int expectedTemperature = 20 + this.game.slotTargets[1] * 5;
        if (this.game.currentTemperature() - expectedTemperature > 5) {
            feedback += 32;
            threshold -= 50;
        }

        // For example, slotTargets[1] = 5 gives 10000 / 50 = 200, so priceRange is 80,
        // regularCount is 40 and estimate is 160.
        int priceCapacity = 10000 / (100 - this.game.slotTargets[1] * 100 / 10);
        int priceRange = 4 * priceCapacity / 10;
        int regularCount = 2 * priceCapacity / 10;
        int estimate = priceRange + regularCount * 2;
        int score = this.game.slotTargets[0] * 10 + this.game.slotTargets[2] * 20;
        if (estimate - score > 20) {
            feedback += 16;
            threshold -= 60;
        } else {
            int diff = this.game.slotTargets[2] * 2 - this.game.slotTargets[0];
            if (diff > 1) {
                feedback += 64;
                threshold -= 40;
            } else if (diff < -1) {
                feedback += 128;
                threshold -= 50;
            }
        }

        if (GameMidlet.randomInt(0, 100) > threshold) {
            this.points += feedback;
            this.timer = 15;
            this.game.deathsPerLevel[this.game.level.levelNumber] += 5;
            ++this.game.escapedCount;
        } else if (threshold > 80 && estimate - score <= 20) {
            this.points += 4;
            this.timer = 15;
            ++this.game.droppedCount;
        }

    }

    /**
     * The first step is taken at once, so the customer starts already moved off its start point.
     */
    public void startWalk() {
        this.frame = 0;
        this.faceTarget(this.targetX, this.targetY);
        this.setMoveDirection(this.facing);
        this.state = 1;
        this.posX += this.stepX;
        this.posY += this.stepY;
    }

    /**
     * For a path of 6 entries, reaching the target at index 2 loads path[2..5]. Reaching
     * path[4..5] makes pathIndex 4, which equals length - 2, so state becomes 4.
     */
    public void update() {
        switch (this.state) {
            case 1:
                this.posX += this.stepX;
                this.posY += this.stepY;
                if (this.posX == this.targetX && this.posY == this.targetY) {
                    this.pathIndex += 2;
                    if (this.pathIndex == this.path.length - 2) {
                        this.state = 4;
                    } else {
                        this.posX = this.path[this.pathIndex];
                        this.posY = this.path[this.pathIndex + 1];
                        this.targetX = this.path[this.pathIndex + 2];
                        this.targetY = this.path[this.pathIndex + 2 + 1];
                        this.faceTarget(this.targetX, this.targetY);
                        this.setMoveDirection(this.facing);
                    }
                }

                // This check runs in any tick that ends on the level's max point while walking.
                // After a purchase, state 2 stops further movement.
                if (this.posX == this.game.level.maxX && this.posY == this.game.level.maxY) {
                    if (GameState.phaseState == 3) {
                        this.game.targetPerLevel[this.game.level.levelNumber]++;
                        this.game.deathsPerLevel[this.game.level.levelNumber]++;
                        ++this.game.diedCount;
                    } else {
                        this.attemptPurchase();
                    }
                }
                break;
            case 2:
                // params[1] serves as the queue countdown. Once it goes negative the customer
                // leaves the queue, and startWalk resumes walking from its current segment.
                --this.params[1];
                if (this.params[1] < 0) {
                    this.game.deathsPerLevel[this.game.level.levelNumber]++;
                    ++this.game.blockedCount;
                    this.points += 2;
                    this.timer = 15;
                    GameState.removeUnit(this);
                    this.startWalk();
                }
                break;
        }

        // timer is set to 15 by each outcome. It goes negative after 16 more updates, hiding
        // points.
        if (this.points != 0 && --this.timer < 0) {
            this.points = 0;
        }

    }

    /**
     * An exponent of zero or below returns 1.
     */
    private static int power(int base, int exp) {
        int result = 1;

        while (exp-- > 0) {
            result *= base;
        }

        return result;
    }
}
