/*
 * Holds the whole state of one game and runs its day simulation and persistence. newGame resets
 * the state and calls nextDay to roll weather and temperatures. Purchases are staged with
 * tryAllocate and tryDeallocate, then paid for and moved into stock slot 0 by commitAllocations.
 * startDay derives per-phase customer limits and crowd chance and builds 16 customers. advance or
 * runToEnd then call tick every 70 ms of scaled time until no customer is alive. endDay then ages
 * stock, updates the current level's margin and price figures, rolls the next day and saves the
 * game to record 2 or 3 of the record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// game state and day simulation

final public class GameModel
{
  /**
   * Number of age slots each item type uses in its stock row; stockOf sums only these. Lemons have
   * one slot, so every lemon ages out at the end of a day.
   */
  public final static int slotCapacity[] = // days an item can stay in stock
    {
      5,                                    // ice
      1,                                    // lemons
      20,                                   // sugar
      20,                                   // green tea
    };

  /**
   * Each row holds three (amount, price) pairs indexed by size code: sugar at size 1 reads index 2
   * and index 3, giving 20 units for 700.
   */
  private final short[][] statTable =
    // amount, price for each of the 3 sizes
    {
      {12, 480, 24, 720, 48, 960}, // ice
      {50, 100, 200, 300, 500, 500}, // lemons
      {12, 480, 20, 700, 50, 1500}, // sugar
      {75, 100, 225, 235, 400, 375}, // green tea
    };
  
  public byte difficulty; // 0 or 1, selects the save record
  /**
   * Written as record 1 of the store, indexed by difficulty.
   */
  public byte[] saveFlags; // one "save exists" flag per difficulty

  /**
   * The scheduler is created first; loading slot 1 then reads only the flags, or creates the store
   * with blank records on first run.
   */
  public GameModel()
  {
    saveFlags = new byte[2];

    scheduler = new ClientQueue( this );
    saveLoad( true, 1 );
  }

  /**
   * Rebuilds lowRate, basePrice, adCost and tier from the upgrade flags, because these values are
   * not saved. It has to run after every change to upgrades. Upgrade 5 wins over upgrade 4 for the
   * tier, which picks the row of limits.
   */
  public void applyUpgrades()
    {
      lowRate = 25;
      basePrice = 25;
      adCost = 50;
      if( upgrades[ 0 ] )
        lowRate = 5;
      if( upgrades[ 2 ] )
        adCost = 10;
      if( upgrades[ 5 ] )
        tier = 2;
      else if( upgrades[ 4 ] )
        tier = 1;
      else
        tier = 0;
    }

  /**
   * Slot 1 is the flags record, and slots 2 and 3 are game records. When saving a game, the target
   * record is chosen by difficulty, not by slot. Any exception returns false.
   */
  public boolean saveLoad( boolean loading, int slot )
    {
      RecordStore myRecordStore = null;
      boolean recordStoreNotFound = false;
      String myRecordStoreName = "LemonadeSave";

      // Opening without create first tells a first run apart from an existing store.
      try { myRecordStore = RecordStore.openRecordStore( myRecordStoreName, false ); }
      catch( RecordStoreNotFoundException e ) { recordStoreNotFound = true; } // RMS does not exist yet!
      catch( Exception e ) { return false; }

      try
        {
          // Record IDs in a new store start at 1, so the three adds make record 1 (two flag bytes)
          // and records 2 and 3. Each of these is 517 bytes, the exact length of a full saved
          // game.
          if( recordStoreNotFound )
            {
              // RMS has not been initialized yet, so initialize it with the default values!
              myRecordStore = RecordStore.openRecordStore( myRecordStoreName, true );
              saveFlags[0] = 0;
              saveFlags[1] = 0;
              myRecordStore.addRecord( saveFlags, 0, saveFlags.length ); // save complete record as flags

              byte[] tempNew = new byte[517];
              myRecordStore.addRecord( tempNew, 0, tempNew.length ); // save placeholder/blank record
              myRecordStore.addRecord( tempNew, 0, tempNew.length ); // save placeholder/blank record
              // The flags were just zeroed in memory, so there is nothing left to read.
              if( loading && slot == 1 )
                {
                  myRecordStore.closeRecordStore();
                  return true;
                }
            }
          
          if( loading ) // load the given record
            {
              ByteArrayInputStream bais;
              DataInputStream dis;

              bais = new ByteArrayInputStream( myRecordStore.getRecord( slot ) );
              dis = new DataInputStream( bais );

              if(slot == 1)
                {
                  // per-difficulty save flags
                  for( int i = 0; i < saveFlags.length; i++ )
                    saveFlags[i] = dis.readByte();
                }
              else
                {
                  // The level is saved as a number and rebuilt as a new LevelConfig below.
                  int curLevel = 0;

                  // load current game state
                  score = dis.readInt();
                  difficulty = dis.readByte();
                  cash = dis.readInt();
                  startingCash = dis.readInt();
                  advertisingSpend = dis.readShort();
                  dayIndex = dis.readInt();
                  curLevel = dis.readInt();
                  dayPhase = dis.readInt();

                  for( int i = 0; i < recipeAmounts.length; i++ ) // [3]
                    recipeAmounts[i] = dis.readByte();
                  cupPrice = dis.readInt();

                  for( int i = 0; i < 4; i++ )
                    {
                      for( int j = 0; j < 20; j++ )
                        stock[i][j] = dis.readInt();
                    }
                  for( int i = 0; i < discarded.length; i++ )
                    discarded[i] = dis.readInt();
                  for( int i = 0; i < sold.length; i++ )
                    sold[i] = dis.readInt();
                  for( int i = 0; i < purchased.length; i++ )
                    purchased[i] = dis.readInt();

                  for( int i = 0; i < weather.length; i++ ) // [3]
                    weather[i] = dis.readShort();
                  for( int i = 0; i < temperatures.length; i++ ) // [3]
                    temperatures[i] = dis.readByte();

                  for( int i = 0; i < upgrades.length; i++ )
                    upgrades[i] = dis.readBoolean();

                  for( int i = 0; i < 5; i++ )
                    {
                      soldByType[ i ] = dis.readInt();
                      spentByType[ i ] = dis.readInt();
                      revenueByType[ i ] = dis.readInt();
                      priceByType[ i ] = dis.readInt();
                      marginByType[ i ] = dis.readInt();
                    }
                  // Fields derived from upgrades and difficulty are recomputed here because they
                  // are not in the record.
                  applyUpgrades();
                  
                  ticksPerPeriod = ( difficulty == 0 ) ? 30 : 15;
                  currentEvent = new LevelConfig( curLevel );
                }
                      
              bais.close();
              dis.close();
            }
          else
            {
              byte[] aRecord;
              ByteArrayOutputStream baos;
              DataOutputStream dos;

              // Saving slot 1 only rewrites the flags.
              if(slot != 1)
                {
                  // initialize byte array IO
                  baos = new ByteArrayOutputStream();
                  dos = new DataOutputStream( baos );

                  // save current game state
                  dos.writeInt( score );
                  dos.writeByte( difficulty );
                  dos.writeInt( cash );
                  dos.writeInt( startingCash );
                  dos.writeShort( advertisingSpend );
                  dos.writeInt( dayIndex );
                  dos.writeInt( currentEvent.level );
                  dos.writeInt( dayPhase );

                  for( int i = 0; i < recipeAmounts.length; i++ ) // [3]
                    dos.writeByte( recipeAmounts[i] );
                  dos.writeInt( cupPrice );

                  for( int i = 0; i < 4; i++ )
                    {
                      for( int j = 0; j < 20; j++ )
                        dos.writeInt( stock[i][j] );
                    }
                  for( int i = 0; i < discarded.length; i++ )
                    dos.writeInt( discarded[i] );
                  for( int i = 0; i < sold.length; i++ )
                    dos.writeInt( sold[i] );
                  for( int i = 0; i < purchased.length; i++ )
                    dos.writeInt( purchased[i] );
                
                  for( int i = 0; i < weather.length; i++ ) // [3]
                    dos.writeShort( weather[i] );
                  for( int i = 0; i < temperatures.length; i++ ) // [3]
                    dos.writeByte( temperatures[i] );

                  for( int i = 0; i < upgrades.length; i++ )
                    dos.writeBoolean( upgrades[i] );

                  for( int i = 0; i < 5; i++ )
                    {
                      dos.writeInt( soldByType[ i ] );
                      dos.writeInt( spentByType[ i ] );
                      dos.writeInt( revenueByType[ i ] );
                      dos.writeInt( priceByType[ i ] );
                      dos.writeInt( marginByType[ i ] );
                    }
                
                  // convert byte array and write to appropriate record
                  aRecord = baos.toByteArray();

                  // The flags are updated after the game record is written, so record 1 only marks
                  // a difficulty once its data is stored.
                  if( difficulty == 0 )
                    {
                      saveFlags[0] = 1;
                      myRecordStore.setRecord( 2, aRecord, 0, aRecord.length );
                    }
                  else
                    {
                      saveFlags[1] = 1;
                      myRecordStore.setRecord( 3, aRecord, 0, aRecord.length );
                    }
                  myRecordStore.setRecord( 1, saveFlags, 0, saveFlags.length );

                  // close byte array IO
                  baos.close();
                  dos.close();
                }
              else myRecordStore.setRecord( 1, saveFlags, 0, saveFlags.length );
            }
          
          myRecordStore.closeRecordStore();
        }

      catch( Exception e )
        {
          try { myRecordStore.closeRecordStore(); } catch( Exception closeError ) { }
          return false;
        }
      return true;
    }

  /**
   * dayIndex starts at -1 so that nextDay's increment makes the first day 0. The temperatures are
   * seeded at 20 so the first roll starts from temperatures[2] = 20.
   */
  public void newGame( byte diff ) // call on new game
    {
      difficulty = diff;
      scheduler = new ClientQueue( this );

      // initialize inventory, sales, etc.
      for( int i = 0; i < 4; i++ )
        {
          for( int j = 0; j < 20; j++ )
            stock[i][j] = 0;
          lastSold[i] = 0;
          discarded[i] = 0;
          sold[i] = 0;
          purchased[i] = 0;
        }

      score = 0;

      recipeAmounts[0] = 4;
      recipeAmounts[2] = 2;
      recipeAmounts[1] = 2;
      currentEvent = new LevelConfig( 0 );
      cupPrice = 100;
      
      temperatures[0] = 20;
      temperatures[1] = 20;
      temperatures[2] = 20;

      // Difficulty 1 starts with 28000 instead of 4000 and uses 15 ticks per period instead of 30;
      // the period length feeds the price formula in endDay.
      cash = ( difficulty == 0 ) ? 4000 : 28000;
      startingCash = ( difficulty == 0 ) ? 4000 : 28000;
      ticksPerPeriod = ( difficulty == 0 ) ? 30 : 15;

      for( int i = 0; i < 6; i++ )
        upgrades[i] = false;
      applyUpgrades();

      for( int i = 0; i < 5; i++ )
        {
          soldByType[ i ] = 0;
          spentByType[ i ] = 0;
          revenueByType[ i ] = 0;
          priceByType[ i ] = 0;
          marginByType[ i ] = 100;
        }
      // Level 0 gets seed revenue and price figures, so its first crowd chance in startDay is
      // above the 250 base.
      revenueByType[ 0 ] = 300;
      priceByType[ 0 ] = 100;

      dayIndex = -1;

      // general information
      crowdChance = 0;
      advertisingSpend = 0;
      dayPhase = 0;
      
      nextDay();
    }

  /**
   * Rolls the next day's three temperatures and weather values from the previous ones and sets end
   * states. Difficulty 1 is marked final on day 30. The game is marked lost when item 3 is out of
   * stock and cash is below 100.
   */
  public void nextDay()
    {
      dayIndex++; // go to next day
      phaseIndex = 0;
      tickMultiplier = 1;

      if( dayIndex == 30 )
        {
          if( difficulty == 1 )
            dayPhase = 3; // final day reached
        }
      
      if( stockOf( 3 ) < 1 )
        {
          if( cash < 100 )
            dayPhase = 2; //lose
        }

      // first temperature follows the last one: x-10 to x+10
      temperatures[0] = (byte)( temperatures[2] + GameMidlet.rndm( -10, 10 ) );
      // check on range 10-40
      if( temperatures[0] > 40 )
        temperatures[0] = (byte)( ( GameMidlet.rndm( 1, 10 ) != 10 )
                            ? 40 // normal ticket
                            : ( temperatures[0] > 49 ? GameMidlet.rndm( 41, 49 ) : temperatures[0] ) ); // golden ticket
      else if( temperatures[0] < 10 )
        temperatures[0] = 10;
      
      // second temperature follows the first: x+2 to x+7
      temperatures[1] = (byte)( temperatures[0] + GameMidlet.rndm( 2, 7 ) );
      // Example: 35 plus 8 gives 43. Unless the 1-to-10 roll hits 10, this is cut to 40; on a hit
      // 43 is kept, and only values above 49 are re-rolled into 41 to 49.
      if( temperatures[1] > 40 )
        temperatures[1] = (byte)( ( GameMidlet.rndm( 1, 10 ) != 10 )
                            ? 40 // normal ticket
                            : ( temperatures[1] > 49 ? GameMidlet.rndm( 41, 49 ) : temperatures[1] ) ); // golden ticket
      if( temperatures[1] < 10 )
        temperatures[1] = 10;

      // third temperature follows the second: x-7 to x-2
      temperatures[2] = (byte)( temperatures[1] + GameMidlet.rndm( -7, -2 ) );
      if( temperatures[2] > 40 )
        temperatures[2] = (byte)( ( GameMidlet.rndm( 1, 10 ) != 10 )
                            ? 40 // normal ticket
                            : ( temperatures[2] > 49 ? GameMidlet.rndm( 41, 49 ) : temperatures[2] ) ); // golden ticket
      if( temperatures[2] < 10 )
        temperatures[2] = 10;
      
      // generate weather (0-5) for new day, possibly affecting subsequent items
      
      // chance per level 0-5: 10%, 20%, 20%, 20%, 20%, 10%
      int[] percentWeather = { 10, 20, 20, 20, 20, 10 };
      // Cumulative pick: a roll of 35 passes 10 and 30 and stops once partial reaches 50, leaving
      // weatherIndex 3 and weather 2. A roll of 99 ends at index 6, weather 5.
      int randomWeather = GameMidlet.rndm( 0, 99 );
      int weatherIndex = 0;
      
      int partial = 0;
      while( partial <= randomWeather )
        partial += percentWeather[ weatherIndex++ ]; // identify percentile
      weather[0] = (byte)( weatherIndex - 1 );

      // second weather follows the first
      switch( GameMidlet.rndm( 1, 5 ) ) // 20% for -1, 60% for +0, 20% for +1
        {
        case 1:
          weather[1] = (byte)( weather[0] > 0 ? weather[0] - 1 : 0 );
          break;
        case 5:
          weather[1] = (byte)( weather[0] < 5 ? weather[0] + 1 : 5 );
          break;
        default:
          weather[1] = weather[0]; // +0
          break;
        }

      // third weather follows the second
      switch( GameMidlet.rndm( 1, 5 ) ) // 20% for -1, 60% for +0, 20% for +1
        {
        case 1:
          weather[2] = (byte)( weather[1] > 0 ? weather[1] - 1 : 0 );
          break;
        case 5:
          weather[2] = (byte)( weather[1] < 5 ? weather[1] + 1 : 5 );
          break;
        default:
          weather[2] = weather[1]; // +0
          break;
        }
      
      // limit to 0-5
      for( int i = 0; i < 3; i++ )
        {
          if( weather[i] > 5 )
            weather[i] = 5;
          if( weather[i] < 0 )
            weather[i] = 0;
        }
    }

  /**
   * Only items 0 and 1 age here, and upgrade 3 exempts ice. For ice [a,b,c,d,e], e is counted as
   * aged out and the row becomes [0,a,b,c,d].
   */
  private void endDay()
    {
      for( int i = 0; i < 2; i++ ) // progress packing date
        {
          if( upgrades[3] && i == 0 )
            continue;

          int itemIndex = slotCapacity[i];
          lastSold[i] = stock[i][ itemIndex - 1 ];
          sold[i] += lastSold[i];

          for( int j = 0; j < slotCapacity[i] - 1; j++)
            {
              itemIndex = slotCapacity[i] - 1 - j;
              stock[i][ itemIndex ] = stock[i][ itemIndex - 1 ];
            }
          stock[i][ 0 ] = 0;
        }

      // recalculate margin and price for the current level
      int currentLevel = currentEvent.level;
      // Margin is (revenue - spent) * 100 / revenue, floored at 1: revenue 300 with nothing spent
      // gives 100.
      if( revenueByType[ currentLevel ] != 0 )
        marginByType[ currentLevel ] =
          ( revenueByType[ currentLevel ]
            - spentByType[ currentLevel ] )
          * 100 / revenueByType[ currentLevel ];
      else
        marginByType[ currentLevel ] = 0;
      if( marginByType[ currentLevel ] < 1 )
        marginByType[ currentLevel ] = 1;
      
      // If duration were 20 with 30 ticks per period, revenue 300 gives 300 * 750 / 600 = 375;
      // results are capped at 750.
      if( currentEvent.duration * ticksPerPeriod != 0 )
        priceByType[ currentLevel ] =
          ( revenueByType[ currentLevel ]
            * 75 // coefficient
            * 10 )
          / ( currentEvent.duration
              * ticksPerPeriod );
      else
        priceByType[ currentLevel ] = 0;
      if( priceByType[ currentLevel ] > 750 )
        priceByType[ currentLevel ] = 750;

      // The lemon refill comes after aging, which just emptied lemon slot 0. The save comes last,
      // so the stored record already holds the next day's weather.
      nextDay();

      if( upgrades[1] )
        stock[ 1 ][ 0 ] = 100; 
      saveLoad(false, difficulty == 0 ? 2 : 3);
    }

  public boolean canBuyUpgrade( int upgrade )
    {
      // upgrade 4 can't be bought once upgrade 5 is owned
      if( upgrade == 4 && upgrades[5] ) return false;
      return ( upgradeCosts[ upgrade ] <= cash && !upgrades[ upgrade ] );
    }

  /**
   * The upgrade's cost is added to score as well as taken from cash. applyUpgrades runs last so
   * the derived values reflect the new flag.
   */
  public boolean buyUpgrade( int upgrade )
    {
      if( !canBuyUpgrade( upgrade ) ) return false;
      upgrades[upgrade] = true;
      score += upgradeCosts[ upgrade ];
      dirtyFlag = true;
      cash -= upgradeCosts[ upgrade ];

      if( upgrade == 1 )
        stock[ 1 ][ 0 ] += 100; // add the lemons right away

      applyUpgrades();
      return true;
    }

  // evaluate total profitability of recipe 
  public int expectedIncome()
    {
      // Ice and sugar shares are divided by the scheduler's duration for the lemon amount; the
      // item 3 share and lemon share are added as they are.
      int profitIce =
        shareOf( 0, recipeAmounts[0] )
        + shareOf( 2, recipeAmounts[2] );
      int profitSingle = shareOf( 3, 1 );
      int profitLemonade = shareOf( 1, recipeAmounts[1] );
      return profitIce / scheduler.computeDuration( recipeAmounts[1] ) + profitSingle + profitLemonade;
    }
  
  

  //<inventory management>
  public void discardStock( int itemType, int amount )
    {
      // The amount is capped at what is in stock, so discarded never grows past what existed.
      dirtyFlag = true;
      if( amount > stockOf( itemType ) )
        amount = stockOf( itemType );
      removeStock( itemType, amount );
      discarded[ itemType ] += amount;
    }

  // removes from the oldest slots first
  private void removeStock( int itemType, int amount )
    {
      // Walks from the oldest slot to the newest. Removing 6 from ice [2,0,0,3,4] empties slot 4,
      // leaves 1 in slot 3 and gives [2,0,0,1,0].
      int discardRemaining = amount;
      
      for( int i = slotCapacity[ itemType ] - 1; i >= 0; i-- )
        {
          if( stock[itemType][i] > discardRemaining )
            {
              stock[itemType][i] -= discardRemaining;
              discardRemaining = 0;
            }
          else if( stock[itemType][i] > 0 )
            {
              discardRemaining -= stock[itemType][i];
              stock[itemType][i] = 0;
            }
          if( discardRemaining < 1 ) break;
        }
    }

  public int stockOf( int itemType )
    {
      int sum = 0;
      for( int i = 0; i < slotCapacity[ itemType ]; i++ )
        sum += stock[itemType][i];
      return sum;
    }

  /**
   * Integer share of profitOf per recipe unit; it is 0 with no stock, which also avoids dividing
   * by zero.
   */
  public int shareOf( int itemType, int recipeUnit )
    {
      return ( stockOf( itemType ) != 0 ) ?
        recipeUnit * profitOf( itemType ) / stockOf( itemType ) : 0;
    }
  
  public int totalProfit()
    {
      int sum = 0;
      for( int i = 0; i < 4; i++ )
        sum += profitOf( i );
      return sum;
    }

  /**
   * Subtracts the spend share of discarded and of aged-out units. For 12 ice bought for 480 with 3
   * discarded, 3 aged out and 6 left: 480 - 120 - 120 = 240, the cost of the 6 still held.
   */
  public int profitOf( int itemType )
    {
      return purchased[itemType] - discardLoss( itemType ) - spoilLoss( itemType );
    }

  public int discardLoss( int itemType )
    {
      return ( ( stockOf( itemType ) + sold[itemType] + discarded[itemType] ) != 0 ) ?
        ( purchased[itemType] * discarded[itemType] / ( stockOf( itemType ) + sold[itemType] + discarded[itemType] ) ) : 0;
    }

  public int spoilLoss( int itemType )
    {
      return ( ( stockOf( itemType ) + sold[itemType] + discarded[itemType] ) != 0 ) ?
        ( purchased[itemType] * sold[itemType] / ( stockOf( itemType ) + sold[itemType] + discarded[itemType] ) ) : 0;
    }
  //</inventory management>



  //<end of day>


  public int bestCategory()
    {
      // Counters are checked in the order 1, 0, 3, 2 with a strict greater-than, so on a tie the
      // earlier one is kept; none above 5 leaves 4, or 5 when the four summed counters are under
      // 15.
      int topSales = 5; // only modify if greater than 5
      int category = 4; // set initial to "summary screen"

      // if fewer than 15 sold, show the other summary screen
      if( dailySales + salesTypeOne + salesTypeZero + salesTypeThree < 15 )
        category = 5;

      if( salesTypeOne > topSales )
        {
          topSales = salesTypeOne;
          category = 1;
        }
      if( salesTypeZero > topSales )
        {
          topSales = salesTypeZero;
          category = 0;
        }
      if( salesTypeThree > topSales )
        {
          topSales = salesTypeThree;
          category = 3;
        }
      if( salesTypeTwo > topSales )
        {
          topSales = salesTypeTwo;
          category = 2;
        }

      return category;
    }

  public int salesMarginPercent()
    {
      // salesTypeTwo is not part of the total: with one=5, zero=3, three=2, daily=20 and two=5,
      // the result is 15 * 100 / 30 = 50.
      int totalSales = salesTypeOne
        + salesTypeZero
        + salesTypeThree
        + dailySales;
      return ( dailySales != 0 ) ?
          ( ( ( dailySales ) - ( salesTypeTwo ) )
            * 100 / totalSales ) : 0;
    }
  //</end of day>


  //<markets>
  int[] soldByType = new int[5];
  int[] spentByType = new int[5];
  int[] revenueByType = new int[5];
  int[] priceByType = new int[5];
  int[] marginByType = new int[5];
  //</markets>

  public boolean[] upgrades = new boolean[6];
  public byte tier = 0;
  /**
   * Row per tier, column per item: the most that stock plus pending allocations may hold, checked
   * in tryAllocate.
   */
  public final static int[][] limits =
    {
      {100, 100, 200, 200},
      {300, 300, 500, 400},
      {900, 900, 900, 900}
    };
  public final static int[] upgradeCosts =
    {
      14999, 39999, 24999, 24999, 44999, 99999
    };

  public byte lowRate = 25;
  public int basePrice = 25;
  public int adCost = 50;

  /**
   * Counts ticks for upgrade 1's lemon supply; startDay does not reset it.
   */
  private int promoTicks;

  /**
   * timeAccum is scaled time elapsed since startDay; nextTick is the time at which the next tick
   * falls due.
   */
  private long timeAccum = 0;
  private long nextTick = 0;
  public int tickMultiplier = 1;

  public int dayPhase = 0; // 0 running, 1 day over, 2 lost, 3 final day reached

  public int dayIndex;
  public boolean dirtyFlag = true; // redraw simulation?
  public LevelConfig currentEvent;

  // contracts
  private int allocations[][] = new int[ 4 ][ 3 ]; // amount of each contract
  public byte[] recipeAmounts = new byte[3]; // recipe ingredients
  /**
   * tick updates only the first spawnCount entries, so spawnCount must not exceed 16.
   */
  public Monster[] customers = new Monster[16]; // clients on day, up to 16 max
  /**
   * Customers spawned in each phase before phaseIndex moves on.
   */
  public int[] queueLimits = new int[3];
  public short[] weather = new short[3];
  public byte[] temperatures = new byte[3]; // temperature for each phase of the day
  public byte phaseIndex = 0; // display player what phase of day they're in
  public int cupPrice; // money to add for each cup sold
  public byte bonusTimer; // countdown started by advertise()

  // player tracking
  public int cash = 4000;
  public int startingCash;
  public ClientQueue scheduler; // queue logic on add, processing and removing actors
  public int[][] stock = new int[4][20]; // inventory, one slot per day of age
  public int[] lastSold = new int[4]; // amount aged out of the last slot at the end of the last day
  public int[] discarded = new int[4]; // total amount discarded
  public int[] sold = new int[4]; // total amount aged out of the last slot
  public int[] purchased = new int[4]; // total money spent on each type

  // general tracking
  public int ticksPerPeriod;
  public int salesTypeThree;
  public int salesTypeOne;
  public int salesTypeZero;
  public int salesTypeTwo;
  public int dailySales; // total sold
  public int lostSales;
  public int score; // cumulative, reset by newGame
  public int dayProfit; // total $ made
  
  public int customersServed; // customers spawned this day
  public int servedSinceCheck; // customers spawned since the last phase change
  public int spawnCooldown; // interrupt (cooldown) spawn

  public int currentTemperature()
    {
      // level 4 has a fixed temperature
      if( currentEvent.level == 4 )
        return 20;
      return temperatures[phaseIndex];
    }

  private void spawnCustomer( int i )
    {
      // crowdChance is out of 1000, so 670 sends about two customers in three down the crowd path.
      if( GameMidlet.rndm( 0, 999 ) < crowdChance )
        customers[ i ] = new Monster(this, customerProfile( currentEvent.pickWeighted() ),
                                     currentEvent.parsePath( true ) );
      else
        customers[ i ] = new Monster(this, customerProfile( currentEvent.pickWeighted() ),
                                     currentEvent.parsePath( false ) );

      customersServed++;
      servedSinceCheck++; // checked for phase change
      customers[ i ].startMove();
    }

  private short crowdChance, baseCost;
  public short advertisingSpend;
  
  public boolean canSwitchTo(LevelConfig aLevel)
    {
      // targetScore is also the amount startDay withdraws each day.
      boolean sufficientFunds = ( cash >= aLevel.targetScore );
      boolean difLevel = ( currentEvent.level != aLevel.level );
      return ( sufficientFunds && difLevel );
    }

  public boolean switchSeason(byte i)
    {
      LevelConfig aCandidate = null;
      aCandidate = new LevelConfig( i );
      if(canSwitchTo(aCandidate))
        {
          currentEvent = aCandidate;
          return true;
        }
      
      return false;
    }

  
  // start the simulation of the current day
  public void startDay()
    {
      // Resets the clock, the sales counters and the scheduler. It then nudges weather and
      // temperatures, takes the day's costs, derives queue limits and crowd chance, and builds all
      // 16 customers. dayPhase is set to 0 last, which lets advance run.
      timeAccum = 0;
      nextTick = 0;
      tickMultiplier = 1;

      phaseIndex = 0;
      bonusTimer = 0;
      spawnCooldown = 0;
      tickMultiplier = 1;
      scheduler.state = 0;

      // initialize/reset sales-per-level
      salesTypeOne = 0;
      salesTypeZero = 0;
      salesTypeTwo = 0;
      lostSales = 0;
      salesTypeThree = 0;
      dailySales = 0;
      dayProfit = 0;

      // vary weather
      for( short i = 0; i < 3; i++ )
        {
          switch( (short)GameMidlet.rndm( 1, 7 ) ) // 1 in 7 to fall, 1 in 7 to rise
            {
            case 1:
              weather[i] = (byte)( weather[i] > 0 ? weather[i] - 1 : 0 );
              break;
            case 7:
              weather[i] = (byte)( weather[i] < 5 ? weather[i] + 1 : 5 );
            default:
              break;
            }
        }

      // vary temperatures by -3 to +3, limited to 10-40
      for( short i = 0; i < 3; i++ )
        {
          // This clamp also cuts any value above 40 kept by nextDay back to 40.
          temperatures[i] += GameMidlet.rndm( -3, 3 );
          if( temperatures[i] > 40 )
            temperatures[i] = 40;
          if( temperatures[i] < 10 )
            temperatures[i] = 10;
        }
      
      // withdraw targetScore and advertising
      cash -= currentEvent.targetScore;
      dirtyFlag = true;
      cash -= advertisingSpend;
      
      // acceptable queueLimits per phase, based on weather and temperature
      for( short i = 0; i < 3; i++ )
        {
          // If duration were 100 and slotWidths gave 20, the interval is 80; a temperature of 27
          // gives modifier 4, and a slotOffsets value of 25 there gives 60, so the limit is 20.
          int interval = ( currentEvent.duration
                           - ( currentEvent.duration
                               * currentEvent.slotWidths[ weather[i] ] / 100 ) );

          // Temperatures 10 to 40 map to 1 to 7. The index is clamped to the slotOffsets table.
          int timeModifier = ( temperatures[i] - 5 ) / 5; // 1 to 7
          if( timeModifier >= currentEvent.slotOffsets.length )
            {
              timeModifier = currentEvent.slotOffsets.length - 1;
            }
          if( timeModifier < 0 )
            timeModifier = 0;
          interval -= ( interval * currentEvent.slotOffsets[ timeModifier ] / 100 );
          
          queueLimits[i] = interval / 3;
          if( queueLimits[i] < 0 )
            queueLimits[i] = 0;
        }

      // crowd chance out of 1000: base, level history and advertising
      baseCost = 250;
      // Example: price 375 at margin 100 gives 625. Advertising 1000 adds 1000000/2000 = 500, then
      // 150, then 45, giving 670. Each step is integer division, so small spends add nothing.
      baseCost += priceByType[ currentEvent.level ]
        * marginByType[ currentEvent.level ] / 100;
      int multiplier = 30;
      crowdChance = (short)( baseCost
                      + ( advertisingSpend * advertisingSpend
                          / 2000 * 3 / 10
                          * multiplier / 100 ) );
      
      // Values above 900 are replaced by a random one from 880 to 920.
      if( crowdChance > 900 )
        crowdChance = (short)( 880 + GameMidlet.rndm( 0, 40 ) );

      // initialize customers
      for( int i = 0; i < 16; i++ )
        {
          int customerSpawn = currentEvent.pickWeighted();
          int[] customerPath = currentEvent.parsePath( true ); // always spawn crowd when starting day
          customers[ i ] =
            new Monster( this, customerProfile( customerSpawn ), customerPath );
        }

      // start new simulation
      customersServed = 0;
      servedSinceCheck = 0;
      scheduler.reset();
      dayPhase = 0;
    }
  
  /**
   * Seven values per customer type; any type outside 0 to 10 throws.
   */
  public int[] customerProfile(int n)
    {
      switch( n )
        {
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
          throw new RuntimeException("invalid configuration: " +
                                     n );
        }
    }
  

  // marketing
  public void advertise()
    {
      // Counts one sale at cupPrice for the current level. bonusTimer falls by 2 per tick, so it
      // lasts 25 ticks.
      cash += cupPrice;
      dirtyFlag = true;
      bonusTimer = 50;

      // sales tracking
      soldByType[ currentEvent.level ]++;
      dailySales++;
      dayProfit += cupPrice;
    }

  public void advance( long deltaMillis )
    {
      // Example: with delta 100 and multiplier 2, timeAccum goes from 0 to 200 and ticks run with
      // nextTick at 0, 70 and 140, three in all.
      timeAccum += deltaMillis * (long)tickMultiplier;
      
      while( nextTick < timeAccum && dayPhase == 0 )
        tick();
    }

  /**
   * Runs ticks with no time limit until the day is over, lost or final.
   */
  public void runToEnd()
    {
      while( dayPhase == 0 )
        tick();
    }

  
  public void tick()
    {
      int alive = 0;

      // after enough customers of this phase, move into next phase
      if( servedSinceCheck > queueLimits[ phaseIndex ] )
        {
          phaseIndex++;
          servedSinceCheck = 0;
        }
      
      nextTick += 70L; // tick length in ms

      // spawn customer
      if( customersServed < currentEvent.spawnCount )
        {
          // The cooldown is set to 15 and then decremented in the same tick, so a new customer
          // arrives every 15 ticks.
          if( spawnCooldown == 0 )
            {
              spawnCustomer( customersServed );
              spawnCooldown = 15;
            }
          spawnCooldown--;
        }

      // move all
      for( int i = 0; i < currentEvent.spawnCount; i++ )
        {
          customers[i].update();

          if( customers[i].state == 1 )
            customers[i].nextFrame();

          // replace a finished customer while the day's limit allows
          if( customers[i].state == 4 )
            {
              // A finished customer is replaced in the same slot while fewer than the three phase
              // limits' sum have spawned; otherwise the slot goes to state 0 and stops counting as
              // alive.
              if( customersServed <= queueLimits[0]
                            + queueLimits[1] + queueLimits[2] - 1 )
                {
                  spawnCustomer( i );
                }
              else customers[i].state = 0;
            }
          alive += ( customers[i].state != 0 ) ? 1 : 0;
        }

      scheduler.update();
      
      if( bonusTimer > 0 )
        bonusTimer -= 2;
      
      // upgrade 1 adds one lemon every 20 ticks, up to 100
      if( upgrades[1] )
        {
          promoTicks++;
          if( promoTicks == 20 )
            {
              promoTicks = 0;
      
              if( stockOf( 1 ) <= 99 )
                {
                  addStock( 1, 1, 0 );
                  dirtyFlag = true;
                }
            }
        }
      
      // When every slot is in state 0, the day ends and endDay ages stock, rolls the next day and
      // saves.
      if( alive == 0 )
        {
          dayPhase = 1;
          endDay();
        }
    }

  public boolean spend( int amount )
    {
      if( amount > cash )
        return false;
      
      cash -= amount;
      dirtyFlag = true;
      return true;
    }
  /**
   * New stock always goes into slot 0, the newest age slot.
   */
  public void addStock( int idx, int amt, int spend )
    {
      stock[ idx ][ 0 ] += amt;
      purchased[ idx ] += spend; // total money spent on this type
    }
  


  public int totalIngredientCost()
    {
      int totalCost = 0;
      for( int i = 0; i < 4; i++ )
        {
          for( int j = 0; j < 3; j++ )
            totalCost += ingredientPrice( i, j ) * allocated( i, j );
        }

      return totalCost;
    }

  public void clearAllocations()
    {
      for( int i = 0; i < 4; i++ )
        {
          for( int j = 0; j < 3; j++ )
            allocations[ i ][ j ] = 0;
        }
    }

  /**
   * Spends the whole cost first, so nothing is added when cash is short. Otherwise each pack adds
   * its amount to stock and its price to purchased, and the allocations are cleared.
   */
  public boolean commitAllocations()
    {
      if( spend( totalIngredientCost() ) )
        {
          for( int i = 0; i < 4; i++ )
            {
              for( int j = 0; j < 3; j++ )
                addStock( i,
                          ingredientAmount( i, j ) * allocated( i, j ),
                          ingredientPrice( i, j ) * allocated( i, j ) );
            }

          clearAllocations();
          return true;
        }

      return false;
    }

  public short ingredientAmount( int itemCode, int sizeCode )
    {
      return statTable[ itemCode ][ sizeCode * 2 ];
    }

  public short ingredientPrice( int itemCode, int sizeCode )
    {
      return statTable[ itemCode ][ sizeCode * 2 + 1 ];
    }

  public int allocated( int itemCode, int sizeCode )
    {
      return allocations[ itemCode ][ sizeCode ];
    }



  public int allocatedCost()
    {
      int sum = 0;
      for( int i = 0; i < 4; i++ )
        {
          for( int j = 0; j < 3; j++ )
            sum += statTable[i][j * 2 + 1] * allocations[i][j];
        }

      return sum;
    }

  private int allocatedAmount( int itemCode )
    {
      int sum = 0;

      for( int i = 0; i < 3; i++ )
        sum += statTable[itemCode][i * 2] * allocations[itemCode][i];

      return sum;
    }

  public boolean tryAllocate( int item, int size )
    {
      // Budget counts all pending packs plus this one against cash, which commitAllocations has
      // not yet spent.
      boolean enoughBudget = allocatedCost() + ingredientPrice( item, size ) <= cash;

      // Example at tier 0 for lemons (limit 100): 30 in stock plus a 50-unit pack gives 80 and
      // passes; a second pack would give 130 and fail.
      int aSpace = stockOf( item ) + allocatedAmount( item ) + ingredientAmount( item, size );

      if( item == 1 )
        {
          // the 100 lemons of upgrade 1 don't count against the limit
          if( upgrades[1] ) aSpace -= 100;
        }
      
      boolean enoughSpace = aSpace <= limits[ tier ][ item ] ;

      if( enoughBudget && enoughSpace )
        {
          allocations[ item ][ size ] += 1;
          return true;
        }

      return false;
    }

  public boolean tryDeallocate( int item, int size )
    {
      // Refuses to go below zero, so the return value tells the caller whether a pack was removed.
      if( allocated( item, size ) <= 0 ) return false;
      allocations[ item ][ size ] -= 1;
      return true;
    }
}
