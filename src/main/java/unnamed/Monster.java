/*
 * Moves a monster along a path of coordinate pairs, a fixed number of pixels per update, and picks
 * its sprite from its type, direction and animation frame. When it passes the event point while
 * moving, it either counts a sale directly or rolls whether to join the scheduler's queue. Once
 * queued, it loses one patience per update and walks off when patience runs out. `score` holds a
 * flag value that is cleared a fixed number of updates after it is set.
 */
package unnamed;

public final class Monster {
    // states
    public int state = 0;
    /**
     * `update` matches `state` against these exact values, so the initial state 0 only runs the
     * score cooldown until `startMove` is called.
     */
    public static final int MOVING = 1;
    public static final int ENQUEUED = 2;
    public static final int REACHED = 4;
    
    public int score;
    
    private int pathIndex = 0; // 2 integer coords in the path array, incremented by 2
    /**
     * Indexes 2 to 6 are also read by `tryAttack`. The constructor writes `stats[1]` back into the
     * array it was given.
     */
    private int[] stats; // type, patience
    private int direction; // 0 = down, 1 = up, 2 = right, 3 = left
    private int frame = 0; // 5 image columns
    
    public int posX;
    public int posY;
    private int targetX;
    private int targetY;
    private int stepX;
    private int stepY;
    private int speed = 2;
    private int[] path;
    
    private GameModel world;
    private int cooldown;

    /**
     * `path` must hold at least two points (four ints): the start point and the first target.
     */
    public Monster(GameModel world, int[] stats, int[] path) {
        this.stats = stats;
        this.path = path;
        posX = path[0];
        posY = path[1];
        targetX = path[2];
        targetY = path[3];
        this.world = world;
        // Adds 10 patience when the weather of the current phase is above 3.
        int patience = this.world.weather[this.world.phaseIndex] > 3 ? 10 : 0;
        this.stats[1] = this.stats[1] + patience;
        if (this.stats[1] < 0) {
            this.stats[1] = 5;
        }
        this.score = 0;
    }

    /**
     * There are 20 sprites per type and 5 per direction; type 1, direction 2, frame 3 gives 20 +
     * 10 + 3 = 33.
     */
    public int getSpriteIndex() {
        return ((this.stats[0] * 5 * 4) + (this.direction * 5)) + this.frame;
    }

    public void nextFrame() {
        this.frame = ++this.frame % 5;
    }

    /**
     * The vertical tests run last, so they win when both axes differ; if the target equals the
     * position, `direction` is left as it was.
     */
    public void faceTarget(int toX, int toY) {
        if (this.posX > toX) {
            this.direction = 3;
        }
        if (this.posX < toX) {
            this.direction = 2;
        }
        if (this.posY > toY) {
            this.direction = 1;
        }
        if (this.posY < toY) {
            this.direction = 0;
        }
    }

    /**
     * An unknown direction leaves both steps at zero, so the monster stands still.
     */
    void applyDirection(int direction) {
        this.stepX = 0;
        this.stepY = 0;
        switch (direction) {
            default:
                return;
            case 0:
                this.stepY = this.speed;
                return;
            case 1:
                this.stepY = -this.speed;
                return;
            case 2:
                this.stepX = this.speed;
                return;
            case 3:
                this.stepX = -this.speed;
                return;
        }
    }

    private void tryAttack() {
        // decides whether the monster joins the queue when it reaches the event tile
        world.revenueByType[world.currentEvent.level]++;
           
        // Integer math: with stats[3] = 20 and a temperature of 30, (30-20)*100/(40-20) = 50; the
        // final *100/100 leaves the value as is. stats[3] must not be 40 or this divides by zero.
        int temperatureScore = ((((world.currentTemperature() - this.stats[3]) * 100) / (40 - this.stats[3])) * 100) / 100;
        // Clamps the temperature score to the range -100..100; the first half of each test is
        // implied by the second.
        if (temperatureScore > 0 && temperatureScore > 100) {
            temperatureScore = 100;
        }
        if (temperatureScore < 0 && temperatureScore < -100) {
            temperatureScore = -100;
        }
        int priceDiff = world.cupPrice - this.stats[2];
        // The price difference is divided by 10 before the power; with `priceDiff` 25 and
        // `stats[6]` 2 this gives 2^2 = 4, which becomes -4 because the difference is positive.
        int priceEffect = power(priceDiff / 10, this.stats[6]);
        if (priceEffect < 0) {
            priceEffect = -priceEffect;
        }
        if (priceDiff > 0) {
            priceEffect = -priceEffect;
        }
        // With `stats[5]` 12 and `stats[2]` 50 the divisor is (12 - 5)^2 = 49, so -4 gives 1000 *
        // -4 / 49 = -81.
        int effectScore = 1000 * priceEffect / power(this.stats[5] - (this.stats[2] / 10), this.stats[6]);
        if (effectScore > 0 && effectScore > 100) {
            effectScore = 100;
        }
        if (effectScore < 0 && effectScore < -100) {
            effectScore = -100;
        }
        // Chance of queueing in percent: stats[4] plus the temperature score minus the price
        // difference; the effect score only decides the walk-away branch.
        int buy = (this.stats[4] + temperatureScore) - priceDiff;
        // The monster queues when the random draw is at most `buy`.
        if (GameMidlet.rndm(0, 100) <= buy) {
            this.state = ENQUEUED;
            this.faceTarget(world.currentEvent.tilesWide, world.currentEvent.tilesHigh);
            world.scheduler.addClient(this);
            this.frame = 0;
        } else if (temperatureScore + effectScore < 0 && effectScore < 0) {
            world.spentByType[world.currentEvent.level]++;
            world.salesTypeOne++;
            this.score++;
            this.cooldown = 15;
        }
    }

    public void tryDodge() {
        int output = 0;
        int percent = 100;
        // The expected temperature rises 5 per unit of `recipeAmounts[1]`; 2 units give 30.
        int expectedTemperature = 20 + (world.recipeAmounts[1] * 5);
            
        if (world.currentTemperature() - expectedTemperature > 5) {
            output += 32;
            percent -= 50;
        }
            
        // With `recipeAmounts[1]` 2 this is 10000 / 80 = 125, and the next line gives 50 + 50 =
        // 100.
        int filterSpeed = 10000 / (100 - (world.recipeAmounts[1] * 100 / 10));
        int timeSpan = (4 * filterSpeed / 10) + (2 * filterSpeed / 10 * 2);
        int cleanDrinkLimit = (world.recipeAmounts[0] * 10) + (world.recipeAmounts[2] * 20);
            
        // With `recipeAmounts[0]` 3 and `recipeAmounts[2]` 2 the limit is 70, so 30 is left over;
        // that is above 20, so 16 is added.
        int inEmptyTank = timeSpan - cleanDrinkLimit;
            
        if (inEmptyTank > 20) {
            output += 16;
            percent -= 60;
        } else {
            int hintFemale = (world.recipeAmounts[2] * 2) - world.recipeAmounts[0];
            if (hintFemale > 1) {
                output += 64;
                percent -= 40;
            } else {
                if (hintFemale < -1) {
                    output += 128;
                    percent -= 50;
                }
            }
        }
            
        // Each check adds a distinct bit (16, 32, 64, 128) to `output`, so `score` records which
        // checks fired. `percent` can go below zero, for example 100 - 50 - 60 = -10.
        if (GameMidlet.rndm(0, 100) > percent) {
            this.score += output;
            this.cooldown = 15;
            int[] spent = world.spentByType;
            int level = world.currentEvent.level;
            spent[level] = spent[level] + 5;
            world.salesTypeTwo++;
        } else if (percent > 80 && inEmptyTank <= 20) {
            this.score += 4;
            this.cooldown = 15;
            world.lostSales++;
        }
    }

    /**
     * The first step is applied at once, so the monster leaves its queue spot right away.
     */
    void startMove() {
        this.frame = 0;
        faceTarget(this.targetX, this.targetY);
        applyDirection(this.direction);
        this.state = MOVING;
        this.posX += this.stepX;
        this.posY += this.stepY;
    }

    /**
     * Targets are hit only by exact equality, so the length of each path segment along its axis
     * must be a multiple of `speed`.
     */
    public void update() {
        switch (this.state) {
            case MOVING:
                this.posX += this.stepX;
                this.posY += this.stepY;
                if (this.posX == this.targetX && this.posY == this.targetY) {
                    this.pathIndex += 2;
                    // The last pair in `path` is the final target; for a three-point path (six
                    // ints), reaching the third point sets `pathIndex` to 4 and ends the walk.
                    if (this.pathIndex == this.path.length - 2) {
                        this.state = REACHED;
                    } else {
                        // The position snaps to the stored point, so the next segment starts
                        // exactly on it.
                        this.posX = this.path[this.pathIndex];
                        this.posY = this.path[this.pathIndex + 1];
                        this.targetX = this.path[this.pathIndex + 2];
                        this.targetY = this.path[(this.pathIndex + 2) + 1];
                        faceTarget(this.targetX, this.targetY);
                        applyDirection(this.direction);
                    }
                }
                if (this.posX == this.world.currentEvent.gridWidth && this.posY == this.world.currentEvent.gridHeight) {
                    // In scheduler state 3 the sale is counted without any roll.
                    if (world.scheduler.state == 3) {
                        world.revenueByType[world.currentEvent.level]++;
                        world.spentByType[world.currentEvent.level]++;
                        world.salesTypeThree++;
                    } else {
                        tryAttack();
                    }
                }
                break;
            case ENQUEUED:
                // Starting from 10 patience, the monster leaves on the eleventh queued update,
                // when patience reaches -1.
                this.stats[1]--;
                if (this.stats[1] < 0) {
                    world.spentByType[world.currentEvent.level]++;
                    world.salesTypeZero++;
                    this.score += 2;
                    this.cooldown = 15;
                    world.scheduler.removeClient(this);
                    startMove();
                    break;
                }
                break;
        }
        // The decrement also runs in the update that set a cooldown of 15, so `score` is cleared
        // on the fifteenth update after that.
        if (this.score != 0 && --this.cooldown < 0) {
            this.score = 0;
        }
    }

    /**
     * An exponent of zero or below returns 1.
     */
    private static int power(int base, int exponent) {
        int result = 1;
        while (exponent-- > 0) {
            result *= base;
        }
        return result;
    }
}
