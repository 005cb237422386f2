/*
 * Runs every moving or animated board object as one Entity class, with _type choosing which group
 * of methods applies: player, customers and customer groups, drinks, collection points, disposal
 * trays, barmaids, overdraw pieces, a glass cleaner, looping animations, a darts player and a
 * musician. Each kind keeps its own layout in the _data int array and its sprites in _instance,
 * while the player's state lives partly in static fields shared by all Entity objects.
 * getDrawOrder and draw dispatch on _type, and per-kind update methods advance state by a
 * fixed-point time delta with 4096 as one unit. Orders pass from player to barmaid to collection
 * point and back to the player and the tables, while glasses cycle through
 * Game._Board_countGlasses via disposal trays, the barmaid and the glass cleaner.
 */
import javax.microedition.lcdui.Graphics;

final class Entity
{

// methods
//##############################################################################################################

    Entity()
    {
        // Builds an entity of type -1 with no data array and no sprite instances; getDrawOrder
        // returns -1 for it and draw paints nothing.
        this(-1, 0, 0);
    }

    //##############################################################################################################

    Entity(int nType, int nData, int nInstances)
    {
        _type = nType;

        // _data and _instance stay null when their counts are zero or negative, so such an entity
        // may only be used by code that never touches them.
        if (nData > 0)
        {
            _data = new int[nData];
        }

        if (nInstances > 0)
        {
            _instance = new ASpriteInstance[nInstances];

            // Every slot gets a fresh ASpriteInstance, so per-kind code can configure _instance[i]
            // directly without null checks.
            for (int i = 0; i < _instance.length; i++)
            {
                _instance[i] = new ASpriteInstance();
            }
        }
    }

    //##############################################################################################################

    final int getDrawOrder()
    {
        // Maps _type to its kind's draw order: 0 player, 2 customer, 3 drink, 4 collection point,
        // 5 disposal tray, 6 barmaid, 7 overdraw, 8 glass cleaner, 9 animation, 10 darts player,
        // 11 musician. Type 1 and any other value give -1, the value the kinds return for "don't
        // draw". Most kinds compute sprite screen y plus Game._Board_scrollingScreenY.
        switch (_type)
        {
        case 0:
            return player_getDrawOrder();
        case 1:
            return -1;
        case 2:
            return customer_getDrawOrder();
        case 3:
            return drink_getDrawOrder();
        case 4:
            return collectionPoint_getDrawOrder();
        case 5:
            return disposalTray_getDrawOrder();
        case 6:
            return barmaid_getDrawOrder();
        case 7:
            return overdraw_getDrawOrder();
        case 8:
            return glassCleaner_getDrawOrder();
        case 9:
            return animation_getDrawOrder();
        case 10:
            return dartsPlayer_getDrawOrder();
        case 11:
            return musician_getDrawOrder();
        }
        return -1;
    }

    //##############################################################################################################

    final void draw(Graphics g)
    {
        // Same type mapping as getDrawOrder; type 1 and unknown types paint nothing. drink_draw,
        // disposalTray_draw and glassCleaner_draw paint without checking any state themselves;
        // only their getDrawOrder reports them as hidden.
        switch (_type)
        {
        case 0:
            player_draw(g);
            break;
        case 1:
            break;
        case 2:
            customer_draw(g);
            break;
        case 3:
            drink_draw(g);
            break;
        case 4:
            collectionPoint_draw(g);
            break;
        case 5:
            disposalTray_draw(g);
            break;
        case 6:
            barmaid_draw(g);
            break;
        case 7:
            overdraw_draw(g);
            break;
        case 8:
            glassCleaner_draw(g);
            break;
        case 9:
            animation_draw(g);
            break;
        case 10:
            dartsPlayer_draw(g);
            break;
        case 11:
            musician_draw(g);
            break;
        }
    }

//##############################################################################################################

    static private final void updateBeerFrame(int nTargetFrame, int nBeerFrame, int nOffset, int nCount)
    {
        // Rewrites a frame's module list in the shared sprite Game._SpriteLib[27] so a tray frame
        // shows the right glasses: the frame's module count becomes nOffset + nCount, and the
        // module byte of each of nCount frame-module records starting at nOffset is set to
        // nBeerFrame. Records are 4 bytes wide, hence the << 2. Because the sprite data itself is
        // edited, every instance drawing that frame changes. Example: nOffset 1 and nCount 2 set
        // the count to 3 and records 1 and 2 to the beer module.
        ASprite as;

        as = Game._SpriteLib[27];

        // Each call overwrites the count, so callers looping over orders end with offset plus
        // glasses of the last order, which is the running total.
        as._frames_nfm[nTargetFrame] = (byte)(nCount + nOffset);

        int nModuleOffset = as._frames_fm_start[nTargetFrame] + nOffset;

        for (int i = 0; i < nCount; i++)
        {
            // set beer level modules
            as._fmodules[(nModuleOffset + i) << 2] = (byte)nBeerFrame;
        }
    }

    //##############################################################################################################

    static final int getSeatingModifierValue(int nSeatingModifier)
    {
        // Folds a seating-modifier bit mask into a score: bits 1, 8 and 16 each subtract one, bits
        // 2 and 4 each add one, and the sum is passed to Game.Math_limit with bounds -1 and 2.
        // Example: mask 6 (2|4) gives 2, mask 3 (1|2) gives 0, mask 25 (1|8|16) gives -3 before
        // the limit. customerGroup_setHeartAnim turns -1, 1 and 2 into heart animations and hides
        // the heart for 0.
        int nValue = 0;

        if ((nSeatingModifier & 1) != 0)
        {
            nValue--;
        }
        if ((nSeatingModifier & 2) != 0)
        {
            nValue++;
        }
        if ((nSeatingModifier & 8) != 0)
        {
            nValue--;
        }
        if ((nSeatingModifier & 4) != 0)
        {
            nValue++;
        }
        if ((nSeatingModifier & 16) != 0)
        {
            nValue--;
        }
        return Game.Math_limit(nValue, -1, 2);
    }

    //##############################################################################################################

    private boolean checkBoardCollisions(int nDX, int nDY, int nDelta, int nLoops)
    {
        // Moves this entity's fixed-point _x/_y by up to nDelta along (nDX, nDY) in at most nLoops
        // sub-steps of at most 0x2000 each, letting Game.Board_collision shorten each step.
        // Returns true if any step came back shorter than asked, meaning a wall was touched. The
        // player calls it with 1 or 2 loops, a customer group following the player with 2.
        int nLoop = 0;
        boolean bContactWithWall = false;

        while ((nDelta > 100 /*0.02f*/) &&
               (nDX != 0 || nDY != 0) &&
               (nLoop < nLoops))
        {
            // The slide fields are seeded with the current direction before each call; whatever
            // Board_collision leaves in them becomes the direction of the next sub-step at the end
            // of the loop.
            Game._Board_collisionSlideX = nDX;
            Game._Board_collisionSlideY = nDY;

            int nDM = Game.Math_min(nDelta, 0x2000 /*2f*/);

            int nNewDist = Game.Board_collision(_x, _y,
                                                 nDX, nDY,
                                                 nDM);

            // Contact is sticky across sub-steps: one shortened step is enough for a true result.
            bContactWithWall = bContactWithWall || (nNewDist != nDM);

            // A margin of 100 raw units is taken off every step, so the entity stops that far
            // before the returned distance. Example: a free step of 0x2000 moves 8092 raw units
            // and removes 8092 from nDelta, so a request of 0x3000 leaves 4196 for a second loop
            // if nLoops allows one.
            nNewDist -= 100 /*0.02f*/;
            nDelta -= nNewDist;

            // Direction components are fixed point with 4096 as 1, so the >> 12 scales the
            // distance by them; a unit east direction (4096, 0) adds the full distance to _x and
            // nothing to _y.
            _x += (nNewDist * nDX) >> 12;
            _y += (nNewDist * nDY) >> 12;

            nDX = Game._Board_collisionSlideX;
            nDY = Game._Board_collisionSlideY;

            nLoop++;
        }

        return bContactWithWall;
    }

    //##############################################################################################################

    final int[] getRectWithShadow(int nElem)
    {
        // Returns the union of the sprite rectangle of _instance[nElem] and shadow frame 0 of
        // sprite 70 at the same absolute position, as {x1, y1, x2, y2}.
        int nX1, nY1, nX2, nY2;
        ASpriteInstance asi = _instance[nElem];

        // entity rect
        int[] nRect = asi.getRect();
        // The entity corners are copied out first because getFrameRect writes the shadow rectangle
        // into the same nRect array, which is then widened back to cover both and returned.
        nX1 = nRect[0];
        nY1 = nRect[1];
        nX2 = nRect[2];
        nY2 = nRect[3];

        // shadow rect
        Game._SpriteLib[70 /*ID_SHADOW_SPRITE*/].getFrameRect(nRect, 0,
                                                       asi.getAbsolutePosX(),
                                                       asi.getAbsolutePosY(),
                                                       0);

        if (nX1 < nRect[0]) nRect[0] = nX1;
        if (nX2 > nRect[2]) nRect[2] = nX2;
        if (nY1 < nRect[1]) nRect[1] = nY1;
        if (nY2 > nRect[3]) nRect[3] = nY2;

        return nRect;
    }

    //##############################################################################################################
    //##############################################################################################################
    //##############################################################################################################

    // Player
//##############################################################################################################

    private int player_getActionCollisionValue(int nX, int nY)
    {
        // Cross product of the facing direction with the vector from the player to (nX, nY); its
        // sign tells on which side of the line through the player along the facing the point lies,
        // and zero means on the line. Example: facing east (4096, 0), a point below the player
        // (larger y) gives 4096 * (nY - _y), a positive value.
        return (_PlayerDirectionX * (nY - _y)) -
               (_PlayerDirectionY * (nX - _x));
    }

    //##############################################################################################################

    private boolean player_isInRectangle(int nX, int nY, int nW, int nH)
    {
        // Inclusive test on both edges of a rectangle given as origin and size, in the same
        // fixed-point units as _x/_y, so a player exactly on x + w still counts.
        // dartsPlayer_update also calls it on Game._Board_player.
        if ((_x >= nX) && (_x <= (nX + nW)) && (_y >= nY) && (_y <= (nY + nH)))
        {
            return true;
        }
        return false;
    }

    //##############################################################################################################

    final void player_usePortal(int nAction)
    {
        // The action's first data entry names the destination action, whose entries 1 and 2 give
        // the arrival position; the player is then faced south (0, 4096).
        int nPortalId = Game._Board_actionData[nAction][0];
        _x = Game._Board_actionData[nPortalId][1] /*START_X*/;
        _y = Game._Board_actionData[nPortalId][2] /*START_Y*/;

        _PlayerDirectionX = 0;
        _PlayerDirectionY = 4096 /*1f*/;

        // check for customer group waiting to seat
        if (Game.Board_isCustomerReadyToSeat())
        {
            // A group already chosen to be seated is moved to the arrival point with the player,
            // found through the waiting line at Game._Board_customerGroupToSeatLineIndex; that
            // group follows the player in customerGroup_update state 2.
            Game._Board_customerGroup[
                    Game._Board_waitingLine[Game._Board_customerGroupToSeatLineIndex]]._x = _x;
            Game._Board_customerGroup[
                    Game._Board_waitingLine[Game._Board_customerGroupToSeatLineIndex]]._y = _y;
        }

        // update scrolling frame
        Game.Board_updatePlayerScrollingFrame();
    }

    //##############################################################################################################

    static private void player_setFacialExpression(int nAFrame, int nTime, boolean bForceChange)
    {
        // A new expression replaces the current one only when the timer has run out or
        // bForceChange is set, so the unforced blink never cuts short a chain or tip expression.
        // player_update lowers the timer and player_draw paints the face while it stays positive.
        if ((_PlayerFacialExpressionTimer <= 0) || bForceChange)
        {
            _PlayerFacialExpressionFrame = nAFrame;
            _PlayerFacialExpressionTimer = nTime;
        }
    }

    //##############################################################################################################

    final void player_updateActionId()
    {
        // get hotspot array length
        int nHSCount = Game._Board_actionType.length;

        // Picks the hotspot the player would act on. Only hotspots in the player's current
        // scrolling frame are tested; one is reachable when the player stands inside its rectangle
        // or the facing ray meets its near edge within 0x2000. Among reachable ones for which
        // player_setActionType offers an action, the nearest in size-normalised distance wins. The
        // start value 4096000 lets any such distance below it win.
        int nMinDist = 4096000;
        // The three outputs are reset first, so a frame with no reachable hotspot leaves no action
        // selected.
        _PlayerActionTargetId = -1;
        _PlayerActionType = -1;
        _PlayerActionCustomerGroupId = -1;

        for (int i = 0; i < nHSCount; i++)
        {
            if (Game.Board_getActionScrollingFrame(i) == Game._Board_playerScrollingFrame)
            {
                boolean bCollide = false;
                int nAX1, nAY1, nAW, nAH;

                // check if player is inside hotspot rect or crosses the global rect
                int[] nRect = Game._Board_actionDimensions[i];

                nAX1 = nRect[0];
                nAY1 = nRect[1];
                nAW = nRect[2];
                nAH = nRect[3];
                if (player_isInRectangle(nAX1, nAY1, nAW, nAH))
                {
                    bCollide = true;
                }
                else
                {
                    // When the player is outside, three corners (x1,y1), (x1,y1+h) and (x1+w,y1+h)
                    // are classified by side of the facing line; a sign difference means the line
                    // passes through the rectangle.
                    int nSideA1 = Game.Math_realSign(player_getActionCollisionValue(nAX1, nAY1));
                    int nSideA2 = Game.Math_realSign(player_getActionCollisionValue(nAX1, nAY1 + nAH));
                    int nSideA3 = Game.Math_realSign(player_getActionCollisionValue(nAX1 + nAW, nAY1 + nAH));

                    if ((nSideA1 != nSideA2) ||
                        (nSideA1 != nSideA2) ||
                        (nSideA1 != nSideA3))
                    {
                        // check player vector intersects edge
                        int nVX = _PlayerDirectionX;
                        int nVY = _PlayerDirectionY;

                        // The edge tested is the one facing the player: the right edge when
                        // heading west (negative x), the left edge otherwise, and likewise the
                        // bottom or top edge for y.
                        int nEX = nVX < 0 ? (nAX1 + nAW) : nAX1;
                        int nEY = nVY < 0 ? (nAY1 + nAH) : nAY1;

                        int nTX = 0x2000 /*2f*/;
                        int nTY = 0x2000 /*2f*/;

                        int nPX = _x;
                        int nPY = _y;

                        if (nVX != 0)
                        {
                            // Ray parameter to that edge in fixed point; with a unit direction it
                            // is the distance along the facing. Example: facing east (4096, 0)
                            // from x = 8f with the left edge at 9f gives (1f << 12) / 4096 =
                            // 0x1000, inside the 0x2000 reach.
                            nTX = (((nEX - nPX) << 12) / nVX);
                        }
                        if (nVY != 0)
                        {
                            nTY = (((nEY - nPY) << 12) / nVY);
                        }

                        // A negative parameter means the edge lies behind the player, so it is
                        // pushed to the 0x2000 limit and can't cause a hit; a zero direction
                        // component leaves its parameter at that limit as well.
                        if (nTX < 0) nTX = 0x2000 /*2f*/;
                        if (nTY < 0) nTY = 0x2000 /*2f*/;

                        int nT = Game.Math_min(nTX, nTY);

                        if (nT < 0x2000 /*2f*/)
                        {
                            bCollide = true;
                        }
                    }
                }

                if (bCollide)
                {
                    // get action type
                    player_setActionType(i, Game._TempBuffer);

                    // Only hotspots with an available action compete; player_setActionType writes
                    // the action to _TempBuffer[0] and the customer group id to _TempBuffer[1].
                    if (Game._TempBuffer[0] >= 0)
                    {
                        // player nearest action by distance
                        int nLX = ((nAX1 + (nAW >> 1)) - _x) << 12 /*FP_BASE*/;
                        // Centre offsets are divided by the rectangle's width and height, so
                        // distance is measured in rectangle sizes. Example: a 4f by 2f rectangle
                        // whose centre is 1f right and 1f below gives 1024 and 2048, and a squared
                        // length of 256 + 1024 = 1280.
                        int nLY = ((nAY1 + (nAH >> 1)) - _y) << 12 /*FP_BASE*/;

                        int nLX2 = (nLX / nAW);
                        int nLY2 = (nLY / nAH);

                        int nLenSq = ((nLX2 * nLX2) >> 12 /*FP_BASE*/) + ((nLY2 * nLY2) >> 12 /*FP_BASE*/);

                        // Strict less-than keeps the earlier hotspot on a tie.
                        if (nLenSq < nMinDist)
                        {
                            _PlayerActionType = Game._TempBuffer[0];
                            _PlayerActionCustomerGroupId = Game._TempBuffer[1];
                            _PlayerActionTargetId = i;
                            nMinDist = nLenSq;
                        }
                    }
                }
            }
        }
    }

    //##############################################################################################################

    private void player_setActionType(int nAction, int[] pnOutput)
    {
        // Decides which action the player may start at hotspot nAction from its type and the
        // carried load in _data[8] (0 none, 1 order buffer, 2 empties, 3 taken orders, 4
        // complimentary item, 5 music). Later checks overwrite earlier ones, so for a table the
        // last matching rule wins. Writes the action or -1 to pnOutput[0] and, for customer
        // actions, the group id to pnOutput[1].
        int nType = Game._Board_actionType[nAction];
        int[] nData = Game._Board_actionData[nAction];

        int nActionType = -1;
        int nActionCustomerId = -1;

        switch (nType)
        {
            case 0:
                // seating
            {
                // A group ready to seat offers seating here, or action 13 when
                // Game.Board_canSeatWaitingCustomerGroup refuses this table.
                boolean bSeatedGroups = false;
                // check if there is someone waiting
                if (Game.Board_isCustomerReadyToSeat())
                {
                    if (Game.Board_canSeatWaitingCustomerGroup(nAction))
                    {
                        nActionType = 0;
                    }
                    else
                    {
                        nActionType = 13 /*ACTION_COLLECT_CUSTOMER_QUIT*/;
                    }
                }

                // check if there are customers seated at the table
                for (int i = 0; i < nData[31]; i++)
                {
                    // Table entries 17.. hold the seated group ids and entry 31 their count.
                    int nCustomerId = nData[17 + i];
                    if (nCustomerId >= 0)
                    {
                        bSeatedGroups = true;
                    }
                }

                // carrying the complimentary item to a seated table
                if (bSeatedGroups && (_data[8 /*PD_CARRY_TYPE*/] == 4))
                {
                    // Complimentary item (4) and music (5) are offered to any table with a seated
                    // group, overriding seating.
                    nActionType = 15 /*ACTION_APOLOGIZE_TO_TABLE*/;
                }

                // carrying music to a seated table
                if (bSeatedGroups && (_data[8 /*PD_CARRY_TYPE*/] == 5))
                {
                    nActionType = 18;
                }

                // check if there is an empty glass at a table
                if ((_data[8 /*PD_CARRY_TYPE*/] == 0 /*CARRY_NONE*/) ||
                    ((_data[8 /*PD_CARRY_TYPE*/] == 2 /*CARRY_DISP*/) &&
                     (player_getGlassCountOnTray() < 4 /*MAX_TRAY_GLASSES*/)))
                {
                    // Entry 0 is the table's glass slot count and entries 21.. their states, 1
                    // meaning an empty glass stands there; collecting empties needs free hands or
                    // an empties tray holding fewer than 4 glasses.
                    for (int i = 0; i < nData[0]; i++)
                    {
                        // check if there is an empty glass
                        if (nData[21 + i] == 1)
                        {
                            nActionType = 6;
                        }
                    }
                }

                // check if someone is seated
                for (int i = 0; i < nData[31]; i++)
                {
                    // Each seated group may override the choice again from its state; with several
                    // groups the last one in seat order decides.
                    int nCustomerId = nData[17 + i];
                    // get group
                    Entity entity = Game._Board_customerGroup[nCustomerId];

                    int nCustState = entity._state;
                    int nCustTypeId = entity._data[3];
                    int nOrderTypeId = Game._Board_customerGroupTypeData[nCustTypeId][14];
                    int nGC = Game._Board_customerGroupTypeData[nCustTypeId][2];

                    switch (nCustState)
                    {
                        // State 5, waiting to be served: serving needs a carried order buffer
                        // holding an entry with this group's order type and glass count.
                        case 5:
                            // check if we have place to collect the order
                            if ((_data[8 /*PD_CARRY_TYPE*/] == 1 /*CARRY_BUFFER*/))
                            {
                                int nOrderId = player_getOrderTrayIndex(nOrderTypeId, nGC);
                                if (nOrderId >= 0)
                                {
                                    nActionType = 4;
                                    nActionCustomerId = nCustomerId;
                                }
                            }
                            break;

                        // State 4: taking the order needs fewer than 4 tray entries, free hands or
                        // already taken orders (carry 3), no tip collection (action 5) already
                        // chosen when hands are free, and every one of the group's table glass
                        // slots at 0.
                        case 4:
                            // check if customer doesn't have a drink
                            if (_PlayerTrayCount == 4)
                            {
                                break;
                            }
                            if ((_data[8 /*PD_CARRY_TYPE*/] == 0 /*CARRY_NONE*/) && (nActionType == 5))
                            {
                                break;
                            }
                            if ((_data[8 /*PD_CARRY_TYPE*/] != 3 /*CARRY_DRINK*/) &&
                                (_data[8 /*PD_CARRY_TYPE*/] != 0 /*CARRY_NONE*/))
                            {
                                break;
                            }
                            else
                            {
                                boolean bNeedsDrink = false;

                                for (int j = 0; j < nGC; j++)
                                {
                                    // Members of a group are consecutive customers starting at
                                    // group entry 7; each customer's entry 1 is its slot at the
                                    // table.
                                    Entity gCust = Game._Board_customer[entity._data[7] + j];

                                    int nDrinkId = gCust._data[1];

                                    if (nData[21 + nDrinkId] != 0)
                                    {
                                        bNeedsDrink = true;
                                    }
                                }

                                if (!bNeedsDrink)
                                {
                                    nActionType = 1;
                                    nActionCustomerId = nCustomerId;
                                }
                            }
                            break;

                        // State 7, finished eating: with free hands the player can clear the group
                        // (action 5), which later makes it pay and leave.
                        case 7:
                            // check if order is eaten so we can take back empty glass
                            if ((_data[8 /*PD_CARRY_TYPE*/] == 0 /*CARRY_NONE*/))
                            {
                                nActionType = 5;
                                nActionCustomerId = nCustomerId;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            break;
            case 1:
                // coll point
            {
                // Collecting is offered when the point holds an order and either the hands are
                // free or the carried buffer plus the first order's glass count stays within 4.
                // Example: 3 glasses on the tray and a 2-glass first order give 5, so nothing is
                // offered.
                Entity cp = Game._Board_collectionPoint[nData[0]];
                // check if there is an order ready
                if (cp.collectionPoint_hasOrder())
                {
                    // check if there is place to collect the orders
                    if ((_data[8 /*PD_CARRY_TYPE*/] == 0 /*CARRY_NONE*/))
                    {
                        nActionType = 3;
                    }
                    else
                    {
                        if ((_data[8 /*PD_CARRY_TYPE*/] == 1 /*CARRY_BUFFER*/))
                        {
                            if ((player_getGlassCountOnTray() + cp._data[0]) <= 4 /*MAX_TRAY_GLASSES*/)
                            {
                                nActionType = 3;
                            }
                        }
                    }
                }
            }
            break;
            case 2:
                // bar
            {
                // check if player has taken orders
                if (_data[8 /*PD_CARRY_TYPE*/] == 3 /*CARRY_DRINK*/)
                {
                    // Taken orders are all handed over at once by player_giveOrdersToBar.
                    nActionType = 2;
                }
            }
            break;
            case 3:
                // disp tray
            {
                // Carrying empties allows dropping them (7). Carrying an order buffer allows
                // dropping it (8) only when no group 0..9 in state 5 waits for an order that is on
                // the tray. With free hands, a tray whose type entry is 1 can be picked back up
                // (9).
                Entity entity = Game._Board_disposalTray[nData[0]];
                if (_data[8 /*PD_CARRY_TYPE*/] == 2 /*CARRY_DISP*/)
                {
                    nActionType = 7;
                }
                else
                {
                    if (_data[8 /*PD_CARRY_TYPE*/] == 1 /*CARRY_BUFFER*/)
                    {
                        boolean bOrderTaken = false;
                        for (int i = 0; i < 10; i++)
                        {
                            if (Game._Board_customerGroup[i]._state != 5)
                            {
                                continue;
                            }
                            int nOrderId = player_getOrderTrayIndex(Game._Board_customerGroupTypeData[Game._Board_customerGroup[i]._data[3]][14],
                                        Game._Board_customerGroupTypeData[Game._Board_customerGroup[i]._data[3]][2]);

                            if (nOrderId >= 0)
                            {
                                bOrderTaken = true;
                            }
                        }
                        if (!bOrderTaken)
                        {
                            nActionType = 8;
                        }
                    }
                    else
                    {
                        if (entity._data[1] == 1)
                        {
                            if (_data[8 /*PD_CARRY_TYPE*/] == 0 /*CARRY_NONE*/)
                            {
                                nActionType = 9;
                            }
                        }
                    }
                }
            }
            break;
            case 4:
                // select
            {
                // check if there is someone waiting in line
                if (
                        ((Game._Board_customerGroupSelectedLineIndex == Game._Board_customerGroupToSeatLineIndex) &&
                         (Game._Board_waitingLineSize > 1) && (Game._Board_waitingLine[1] >= 0)) ||
                        (Game._Board_waitingLine[Game._Board_customerGroupSelectedLineIndex] >= 0))
                {
                    // Selecting is offered while some group stands at the selected line index, or,
                    // when that index is the group already chosen to seat, while another group
                    // waits at line position 1.
                    nActionType = 10;
                }
            }
            break;
            case 5:
                // portal
            {
                // use portal
                nActionType = 12;
            }
            break;
            case 6:
                // complimentary item place
            {
                // Taking a complimentary item needs a remaining use count and free hands; carrying
                // one back here (carry 4) returns it (16).
                if ((Game._Board_complimentaryUseCount > 0) &&
                    (_data[8 /*PD_CARRY_TYPE*/] == 0 /*CARRY_NONE*/))
                {
                    nActionType = 14;
                }
                else
                {
                    if (_data[8 /*PD_CARRY_TYPE*/] == 4)
                    {
                        nActionType = 16;
                    }
                }
            }
            break;
            case 8:
                // music
            {
                // The music can be taken only with free hands while the musician is in state 1,
                // the state in which musician_update shows the microphone.
                if (_data[8 /*PD_CARRY_TYPE*/] == 0 /*CARRY_NONE*/)
                {
                    if (Game._Board_musician._state == 1)
                    {
                        nActionType = 17;
                    }
                }
            }
            break;
            default:
                break;
        }

        // Every time selection is available, tutorial hints 7 to 14 are all passed to
        // Game.Tutorial_triggerHint.
        if (nActionType == 10)
        {
            Game.Tutorial_triggerHint(7);
            Game.Tutorial_triggerHint(8);
            Game.Tutorial_triggerHint(9);
            Game.Tutorial_triggerHint(10);
            Game.Tutorial_triggerHint(11);
            Game.Tutorial_triggerHint(12);
            Game.Tutorial_triggerHint(13);
            Game.Tutorial_triggerHint(14);
        }

        pnOutput[0] = nActionType;
        pnOutput[1] = nActionCustomerId;
    }

    //##############################################################################################################

    private void player_updateChain(int nChain)
    {
        // if the same chain or non
        if (_PlayerActionChainType == nChain)
        {
            // we have a chain
            if (_PlayerActionChainStep < 3)
            {
                // Repeating the same action type raises the chain step up to 3; a different type
                // only records the new type and leaves the step as it is, so the step falls only
                // through player_updateChainTimers. Example: a first seat stores type 0, a second
                // seat raises the step from 0 to 1.
                _PlayerActionChainStep++;
            }

            // update chain time
            int nTextId = -1;
            switch (nChain)
            {
                case 1:
                    //ACTION_COLLECT
                {
                    // update info
                    nTextId = 37;
                }
                break;
                case 2:
                    //ACTION_SERVE
                {
                    nTextId = 35;
                }
                break;
                case 4:
                    //ACTION_DISP_EMPTYS
                {
                    nTextId = 38;
                }
                break;
                case 0:
                    //ACTION_SEAT
                {
                    // update info
                    nTextId = 34;
                }
                break;
                case 3:
                    //ACTION_TAKE_TIP
                {
                    // update info
                    nTextId = 36;
                }
                break;
            }

            // The message id 381 + step - 1 rises with the step while nTextId names the action; a
            // type outside 0..4 leaves nTextId at -1.
            Game.Interface_messageAdd(381 + (_PlayerActionChainStep - 1), nTextId);

            // Each step has its own timer in player entries 9..11, set to
            // Game._Board_chainBonusTime; at step 3 further repeats refill entry 11.
            _data[9 /*PD_MULTI_TIME(0)*/ + (_PlayerActionChainStep - 1)] = Game._Board_chainBonusTime;

            Game._Interface_flags |= (1 << 1 /*IGF_MESSAGE_UPDATE*/);

            // Step 2 forces expression 128 and step 3 expression 129, each lasting the chain bonus
            // time.
            if (_PlayerActionChainStep == 2)
            {
                // if level 2 the we have verbal expression
                player_setFacialExpression(128, Game._Board_chainBonusTime, true);
            }
            else if (_PlayerActionChainStep >= 3)
            {
                // if level 3 the we have verbal expression
                player_setFacialExpression(129, Game._Board_chainBonusTime, true);
            }
            Game.Tutorial_triggerHint(2 /*TUTORIAL_HINT_MULTI_ACTION*/);
        }
        else
        {
            _PlayerActionChainType = nChain;
        }
    }

    //##############################################################################################################

    private void player_updateChainTimers(int nDelta)
    {
        // Only the timer of the current top step runs; when it expires the step drops by one and
        // the lower timer, frozen while covered, resumes. Example: with a bonus time of 4f, if
        // step 2 is reached 1f after step 1, step 1 is frozen at 3f and resumes with 3f once step
        // 2's 4f have run out.
        if (_PlayerActionChainStep > 0)
        {
            int nTimer = _data[9 /*PD_MULTI_TIME(0)*/ + (_PlayerActionChainStep - 1)];
            nTimer -= nDelta;
            _data[9 /*PD_MULTI_TIME(0)*/ + (_PlayerActionChainStep - 1)] = nTimer;

            if (nTimer <= 0)
            {
                _PlayerActionChainStep--;
                // invalidate interface bar
                Game._Interface_flags |= (1 << 1 /*IGF_MESSAGE_UPDATE*/);
            }
        }
    }

    //##############################################################################################################

    private void player_clearEmptysOnTable(int nAction)
    {
        // get table data
        int[] nTblData = Game._Board_actionData[nAction];

        //erase glasses
        int nGlasses = nTblData[0];
        // Moves empty glasses of table nAction onto the player's empties tray, one tray entry of
        // one glass per empty, holding the glass's order type, until the tray reaches 4 glasses.
        // Entry 30 is the index of the table's first drink entity, so slot j maps to
        // Game._Board_drink[offset + j].
        int nOffset = nTblData[30];

        int nMaxCollectedGlass = (4 /*MAX_TRAY_GLASSES*/ - player_getGlassCountOnTray());

        for (int j = 0; j < nGlasses; j++)
        {
            // check if we have a place to collect it
            if (nMaxCollectedGlass <= 0)
            {
                // Stops at the first empty glass that no longer fits, leaving it and later ones on
                // the table.
                return;
            }

            // check if there is an empty glass
            if (nTblData[21 + j] == 1)
            {
                // erase on table
                nTblData[21 + j] = 0;

                Entity entity = Game._Board_drink[nOffset + j];

                // The drink is hidden and marked inactive (entry 1 = 0), which also drops it from
                // drink_getDrawOrder and drink_update.
                entity._instance[0]._enabled = false;
                entity._data[1] = 0;

                // one glass per collected empty
                _data[(4 /*PD_TRAY_GLASSES(0)*/) + _PlayerTrayCount] = 1;
                // add order to player tray orders
                _data[0 /*PD_TRAY_ORDERS(0)*/ + _PlayerTrayCount] = entity._data[4];
                _PlayerTrayCount++;

                nMaxCollectedGlass--;
            }
        }
    }

    //##############################################################################################################

    private void player_removeOrderFromTray(int nIndex)
    {
        // Shifts entries after nIndex down by one in both the order and glass lists, clears the
        // last slot to -1 and 0 and lowers the count; an emptied tray resets the carry type to
        // none. Example: removing index 1 from orders A, B, C leaves A, C, -1.
        for (int i = nIndex; i < (4 /*MAX_TRAY_ORDERS*/ - 1); i++)
        {
            _data[0 /*PD_TRAY_ORDERS(0)*/ + i] = _data[0 /*PD_TRAY_ORDERS(0)*/ + i + 1];
            _data[(4 /*PD_TRAY_GLASSES(0)*/) + i] = _data[(4 /*PD_TRAY_GLASSES(0)*/) + i + 1];
        }
        _data[3 /*PD_TRAY_ORDERS(3)*/] = -1;
        _data[7 /*PD_TRAY_GLASSES(3)*/] = 0;
        _PlayerTrayCount--;
        if (_PlayerTrayCount == 0)
        {
            _data[8 /*PD_CARRY_TYPE*/] = 0 /*CARRY_NONE*/;
        }
    }

    //##############################################################################################################

    private int player_getOrderTrayIndex(int nOrder, int nCount)
    {
        // Linear search over the filled tray entries for an exact order-type and glass-count
        // match; with duplicates the last match is returned, and -1 when none matches.
        int nIndex = -1;
        for (int i = 0; i < _PlayerTrayCount; i++)
        {
            if ((_data[0 /*PD_TRAY_ORDERS(0)*/ + i] == nOrder) &&
                (_data[(4 /*PD_TRAY_GLASSES(0)*/) + i] == nCount))
            {
                nIndex = i;
            }
        }
        return nIndex;
    }

    //##############################################################################################################

    private int player_getGlassCountOnTray()
    {
        // Sums the glass counts of the filled tray entries; capacity checks compare this total
        // with 4.
        int nCount = 0;
        for (int i = 0; i < _PlayerTrayCount; i++)
        {
            nCount += _data[(4 /*PD_TRAY_GLASSES(0)*/) + i];
        }
        return nCount;
    }

    //##############################################################################################################

    private void player_collectOrders(int nAction)
    {
        // Takes orders from the collection point in queue order while each next one still fits
        // within 4 glasses; a larger order stops loading even if later ones would fit. Example: 1
        // glass carried and a queue of 2 and 2 loads the first (3) and stops at the second (5).
        // Empties or taken orders in hand leave everything unchanged.
        Entity cp = Game._Board_collectionPoint[Game._Board_actionData[nAction][0]];

        if ((_data[8 /*PD_CARRY_TYPE*/] == 1 /*CARRY_BUFFER*/) ||
            (_data[8 /*PD_CARRY_TYPE*/] == 0 /*CARRY_NONE*/))
        {
            // The carry type becomes buffer before loading, even when nothing fits.
            _data[8 /*PD_CARRY_TYPE*/] = 1 /*CARRY_BUFFER*/;

            int nGC = player_getGlassCountOnTray();

            // load till there is place
            while (cp.collectionPoint_hasOrder() &&
                   ((nGC + cp._data[0]) <= 4 /*MAX_TRAY_GLASSES*/))
            {
                nGC += cp._data[0];
                _data[0 /*PD_TRAY_ORDERS(0)*/ + _PlayerTrayCount] = cp._data[10 /*CPD_ORDER0*/];
                _data[(4 /*PD_TRAY_GLASSES(0)*/) + _PlayerTrayCount] = cp._data[0];
                _PlayerTrayCount++;
                cp.collectionPoint_removeFirstOrder();
            }
            // Rebuilds the tray sprite frames from the new entries.
            player_updateTrayFrame();
        }
    }

    //##############################################################################################################

    private void player_giveOrdersToBar(int nAction)
    {
        // Every tray entry is queued, in tray order, at the barmaid named by the action's first
        // data entry through barmaid_addOrder, and the tray is then emptied.
        Entity barmaid = Game._Board_barmaid[Game._Board_actionData[nAction][0]];

        int i = 0;
        while (i < _PlayerTrayCount)
        {
            barmaid.barmaid_addOrder(_data[0 /*PD_TRAY_ORDERS(0)*/ + i], _data[(4 /*PD_TRAY_GLASSES(0)*/) + i]);
            i++;
        }

        _PlayerTrayCount = 0;
        _data[8 /*PD_CARRY_TYPE*/] = 0 /*CARRY_NONE*/;
    }

    //##############################################################################################################

    private void player_dropTrayOnDisposalTray(int nDisposalIndex)
    {
        // The tray is reset with the player's carry type first, which returns the glasses it held
        // to Game._Board_countGlasses; each player entry is then appended, restarting the tray's
        // 2f clear timer, and the player's hands are emptied.
        Entity disp = Game._Board_disposalTray[nDisposalIndex];

        // erase disposal data
        disp.disposalTray_reset(_data[8 /*PD_CARRY_TYPE*/]);

        // add player order to tray
        int i = 0;
        while (i < _PlayerTrayCount)
        {
            disp.disposalTray_add(_data[0 /*PD_TRAY_ORDERS(0)*/ + i], _data[(4 /*PD_TRAY_GLASSES(0)*/) + i]);
            i++;
        }

        disp.disposalTray_updateTrayFrame();

        _data[8 /*PD_CARRY_TYPE*/] = 0 /*CARRY_NONE*/;
        _PlayerTrayCount = 0;
        player_updateTrayFrame();

        Game.Tutorial_validateStep(9);
    }

    //##############################################################################################################

    private void player_recoverDisposal(int nDispId)
    {
        // Copies the disposal tray's entries and carry type back onto the player's tray, then
        // marks the tray empty with a stopped timer, so its glasses are not returned to the glass
        // count.
        Entity disp = Game._Board_disposalTray[nDispId];

        int nOC = disp._data[0 /*DTD_ORDER_COUNT*/];
        int i = 0;
        while (i < nOC)
        {
            // get order and glass count
            _data[0 /*PD_TRAY_ORDERS(0)*/ + i] = disp._data[2 /*DTD_TRAY_ORDER(0)*/ + i];
            _data[(4 /*PD_TRAY_GLASSES(0)*/) + i] = disp._data[6 /*DTD_TRAY_GLASSES(0)*/ + i];
            i++;
        }
        _PlayerTrayCount = nOC;
        _data[8 /*PD_CARRY_TYPE*/] = disp._data[1 /*DTD_TRAY_TYPE*/];
        disp._data[1 /*DTD_TRAY_TYPE*/] = 0 /*CARRY_NONE*/;

        disp._data[0 /*DTD_ORDER_COUNT*/] = 0;
        disp._data[10 /*DTD_TIMER*/] = 0;
        disp.disposalTray_updateTrayFrame();

    }

    //##############################################################################################################

    final void player_update(int nDelta,
                                       boolean bCheckAction)
    {

        // Runs one player frame in order: timers, hotspot choice, then either movement or the
        // chosen action, then chain timers, scrolling and animation. nDelta is elapsed fixed-point
        // time; with bCheckAction false the action fields are cleared, so a press triggers
        // nothing.
        if (_PlayerFacialExpressionTimer > 0) _PlayerFacialExpressionTimer -= nDelta;
        if (_PlayerIdleTimer > 0) _PlayerIdleTimer -= nDelta;
        _PlayerBlinkTimer -= nDelta;
        if (_PlayerBlinkTimer <= 0)
        {
            // The next blink comes after a random delay between 0x2000 and 0x8000 and shows
            // expression 124 for one raw time unit.
            _PlayerBlinkTimer = Game.Math_random(0x2000, 0x8000);
            player_setFacialExpression(124 /*BLINK_ANIM*/, 1, false);
        }

        int nDirectionX, nDirectionY, nDelta2 = 0;
        nDirectionX = nDirectionY = 0;

        if (bCheckAction)
        {
            // update hotspot
            player_updateActionId();
        }
        else
        {
            _PlayerActionType = -1;
            _PlayerActionCustomerGroupId = -1;
            _PlayerActionTargetId = -1;
        }

        // Movement runs unless an action press is pending: _KeyState[5] equal to 1, any of the six
        // Game.gameEntity flags equal to 2, or Game.hotSpotFire; the else branch clears those Game
        // flags and performs the action.
        if (Game._KeyState[5] != 1 && Game.gameEntity1 != 2 && Game.gameEntity2 != 2
                && Game.gameEntity3 != 2 && Game.gameEntity4 != 2 && Game.gameEntity5 != 2
                && Game.gameEntity6 != 2 && !Game.hotSpotFire)
        {
            Game.playMainTitle1 = true;
            // nDiag is the per-axis component used for the four diagonal key directions.
            int nDiag = Game.Math_adjust(2896, 12 /*FP_BASE*/);

            // A touch sets a target point and picks a quadrant from it relative to the player's
            // screen position of the previous frame (x2, y2): move1 right-down, move2 left-down,
            // move3 left-up, move4 right-up. A touch level with the player on either axis matches
            // no quadrant and keeps the earlier choice.
            if (Game.touched)
            {
                Game.touched = false;
                x1 = Game.touchedX;
                y1 = Game.touchedY;

                if ((x1 > x2) && (y1 > y2))
                {
                    move1 = true;
                    move2 = move3 = move4 = false;

                }
                else if ((x1 < x2) && (y1 > y2))
                {
                    move2 = true;
                    move1 = move3 = move4 = false;
                }
                else if ((x1 < x2) && (y1 < y2))
                {
                    move3 = true;
                    move1 = move2 = move4 = false;
                }
                else if ((x1 > x2) && (y1 < y2))
                {
                    move4 = true;
                    move1 = move2 = move3 = false;
                }
                // The scroll column in whole units at touch time is kept in temp for shifting the
                // target while the view scrolls.
                temp = Game._Board_scrollingX >> 12;
            }

            // World to screen: (world - scroll) * 8 >> 12 pixels, plus 42 vertically;
            // player_updateAnim uses the same mapping for the sprite.
            x2 = (((Game._Board_player._x - Game._Board_scrollingX) * 8 /*TILE_W*/) >> 12 /*FP_BASE*/) + 0;
            y2 = ((((Game._Board_player._y - Game._Board_scrollingY) * 8 /*TILE_W*/) >> 12 /*FP_BASE*/) + 42);

            // While the scroll column differs from the one stored at touch time, the target moves
            // 3 pixels per frame against the scroll.
            if (temp < (int)(Game._Board_scrollingX >> 12))
            {
                x1 -= 3;
            }

            if (temp > (int)(Game._Board_scrollingX >> 12))
            {
                x1 += 3;
            }

            // After more than 35 frames with wall contact the touch walk is dropped; collidedTime
            // is raised once per colliding frame below and reset only here.
            if (collidedTime > 35)
            {
                collidedTime = 0;
                move1 = move2 = move3 = move4 = false;
            }

            // Each quadrant moves along an axis only while the target is still ahead on it, so the
            // walk goes diagonal and then straight once one axis is reached; equality still moves
            // one more frame.
            if (move1)
            {
                if (x1 >= x2)
                {
                    nDirectionX = +4096 /*1f*/;
                }

                if (y1 >= y2)
                {
                    nDirectionY = +4096 /*1f*/;
                }

            }

            if (move2)
            {
                if (y1 >= y2)
                {
                    nDirectionY = +4096 /*1f*/;
                }

                if (x1 <= x2)
                {
                    nDirectionX = -4096 /*1f*/;
                }
            }

            if (move3)
            {
                if (y1 <= y2)
                {
                    nDirectionY = -4096 /*1f*/;
                }

                if (x1 <= x2)
                {
                    nDirectionX = -4096 /*1f*/;
                }

            }

            if (move4)
            {
                if (y1 <= y2)
                {
                    nDirectionY = -4096 /*1f*/;
                }

                if (x1 >= x2)
                {
                    nDirectionX = +4096 /*1f*/;
                }

            }

            // Keys override touch: any direction key cancels the touch walk and sets one
            // direction, checked in the order left, right, up, down, then the four diagonals.
            if (Game._KeyState[3 /*LEFT*/] > 0)
            {
                move1 = move3 = move2 = move4 = false;
                nDirectionX = -4096 /*1f*/;
                nDirectionY = 0;
            }
            else if (Game._KeyState[4 /*RIGHT*/] > 0)
            {
                move1 = move3 = move2 = move4 = false;
                nDirectionX = +4096 /*1f*/;
                nDirectionY = 0;
            }
            else if (Game._KeyState[1 /*UP*/] > 0)
            {
                move1 = move3 = move2 = move4 = false;
                nDirectionY = -4096 /*1f*/;
                nDirectionX = 0;
            }
            else if (Game._KeyState[2 /*DOWN*/] > 0)
            {
                move1 = move3 = move2 = move4 = false;
                nDirectionY = +4096 /*1f*/;
                nDirectionX = 0;
            }
            /* Diagonal Directions */
            else if (Game._KeyState[7 /*LEFTUP*/] > 0)
            {
                move1 = move3 = move2 = move4 = false;
                nDirectionX = -nDiag;
                nDirectionY = -nDiag;
            }
            else if (Game._KeyState[8 /*RIGHTUP*/] > 0)
            {
                move1 = move3 = move2 = move4 = false;
                nDirectionX = +nDiag;
                nDirectionY = -nDiag;
            }
            else if (Game._KeyState[9 /*LEFTDOWN*/] > 0)
            {
                move1 = move3 = move2 = move4 = false;
                nDirectionX = -nDiag;
                nDirectionY = +nDiag;
            }
            else if (Game._KeyState[10 /*RIGHTDOWN*/] > 0)
            {
                move1 = move3 = move2 = move4 = false;
                nDirectionX = +nDiag;
                nDirectionY = +nDiag;
            }

            // walk only once the player already faces the requested direction
            if (nDirectionX != 0 || nDirectionY != 0)
            {
                // Any requested direction restarts the idle countdown at 6 * 4096.
                _PlayerIdleTimer = 6 * 4096 /*FP_BASE*/;
                if (_PlayerDirectionX == nDirectionX && _PlayerDirectionY == nDirectionY)
                {
                    // Speed is 0x10400 plus 0x2800 per chain step, scaled by nDelta. Example: step
                    // 2 and nDelta 0x1000 give (0x10400 + 0x5000) * 0x1000 >> 12 = 0x15400.
                    nDelta2 = ((0x10400 + 0x2800 * _PlayerActionChainStep) * nDelta) >> 12;
                }
                else
                {
                    // A change of direction costs one frame of turning without movement and
                    // restarts collision sliding.
                    _PlayerDirectionX = nDirectionX;
                    _PlayerDirectionY = nDirectionY;
                    _PlayerCollisionSlideTimer = 0;
                    _PlayerCollisionSlideEnabled = false;
                }
            }
            else
            {
                _PlayerCollisionSlideTimer = 0;
                _PlayerCollisionSlideEnabled = false;
            }

            // _PlayerDelta keeps this frame's walked distance, which player_updateAnim uses to
            // choose walking or standing animations.
            _PlayerDelta = nDelta2;

            // After a wall contact the slide timer counts down; once it runs out, the collision
            // check may take 2 sub-steps, the second along the slide direction Board_collision
            // left.
            if (_PlayerCollisionSlideTimer > 0)
            {
                _PlayerCollisionSlideTimer -= nDelta;
                if (_PlayerCollisionSlideTimer <= 0)
                {
                    _PlayerCollisionSlideEnabled = true;
                }
            }

            if (checkBoardCollisions(nDirectionX, nDirectionY, nDelta2, _PlayerCollisionSlideEnabled ? 2 : 1))
            {
                _PlayerCollisionSlideTimer = 1;
                collidedTime++;
                if (!_PlayerCollisionSlideEnabled && _PlayerCollisionSlideTimer <= 0)
                {
                    _PlayerCollisionSlideTimer = 1;
                }
            }
        }
        else
        {
            // Action branch: the touch walk and every press flag are cleared so one press triggers
            // one action.
            move4 = false;
            move3 = false;
            move2 = false;
            move1 = false;
            Game.hotSpotFire = false;
            Game.gameEntity6 = 0;
            Game.gameEntity5 = 0;
            Game.gameEntity4 = 0;
            Game.gameEntity3 = 0;
            Game.gameEntity2 = 0;
            Game.gameEntity1 = 0;
            // reset IDLE animation timer
            _PlayerIdleTimer = 6 * 4096 /*FP_BASE*/;

            // update player/table interaction
            if (_PlayerActionType >= 0)
            {
                // Customer actions look up the group's type for its order type (type entry 14) and
                // member count (type entry 2).
                Entity custGroup = null;
                int nGC = -1;
                int nCustomerTypeId = -1;
                int nItemId = -1;
                if (_PlayerActionCustomerGroupId >= 0)
                {
                    custGroup = Game._Board_customerGroup[_PlayerActionCustomerGroupId];

                    nCustomerTypeId = custGroup._data[3];
                    nItemId = Game._Board_customerGroupTypeData[nCustomerTypeId][14];
                    nGC = Game._Board_customerGroupTypeData[nCustomerTypeId][2];
                }
                switch (_PlayerActionType)
                {
                        //seat
                    case 0:
                    {
                        // seat customers
                        Game.Board_seatWaitingCustomerGroup(_PlayerActionTargetId);
                        // The seating chain is not advanced while the tutorial runs.
                        if (!Game._Tutorial_enabled)
                        {
                            player_updateChain(0 /*ACTION_SEAT*/);
                        }
                    }
                    break;

                    // take order at table
                    case 1:
                    {
                        // Taking an order appends the group's order type and member count as one
                        // tray entry and moves the group to state 5, where it waits to be served.
                        _data[8 /*PD_CARRY_TYPE*/] = 3 /*CARRY_DRINK*/;

                        _data[0 /*PD_TRAY_ORDERS(0)*/ + _PlayerTrayCount] = nItemId;
                        _data[(4 /*PD_TRAY_GLASSES(0)*/) + _PlayerTrayCount] = nGC;
                        _PlayerTrayCount++;
                        player_updateChain(1 /*ACTION_COLLECT*/);
                        custGroup.customerGroup_setState(5);
                        Game.Interface_orderAnimLaunch(
                                Game._Board_actionSpriteHotSpot[_PlayerActionTargetId][0],
                                Game._Board_actionSpriteHotSpot[_PlayerActionTargetId][1],
                                Game._Board_orderTypeData[nItemId][1],
                                Game._Board_customerGroupTypeData[nCustomerTypeId][2]);

                        Game.Tutorial_validateStep(4);
                    }
                    break;

                    // give order to bar
                    case 2:
                    {
                        player_giveOrdersToBar(_PlayerActionTargetId);
                    }
                    break;

                    // collect order from collection point
                    case 3:
                    {
                        player_collectOrders(_PlayerActionTargetId);
                        Game.Tutorial_validateStep(6);
                        Game.Sound_play$4868d312(14, 0);
                    }
                    break;

                    //serve order
                    case 4:
                    {
                        // Serving needs the exact order entry; on a match it leaves the tray, the
                        // group's order flag (entry 6) is set and the group starts eating (state
                        // 6).
                        int nOrder = player_getOrderTrayIndex(nItemId, nGC);
                        // check if right order
                        if (nOrder >= 0)
                        {
                            player_removeOrderFromTray(nOrder);
                            // hide order sign
                            custGroup._data[6 /*CD_ORDER_FLAG*/] = 1;
                            // set eating state
                            custGroup.customerGroup_setState(6);
                            // update chain, set verbal expr.
                            player_updateChain(2 /*ACTION_SERVE*/);
                            // update player tray
                            player_updateTrayFrame();

                            Game.Interface_setTextBubble(389, _instance[0]);
                            Game.Sound_play$4868d312(14, 0);
                        }
                    }
                    break;

                    // clear customers group
                    case 5:
                    {
                        // show info
                        int nText = custGroup._data[5 /*CD_HAPPYNESS_VALUE*/] / 3;// happyness level
                        // Happiness divided by 3 picks the reaction: 0 shows text 390 with
                        // expression 125, 1 or 2 expression 126 and above 2 expression 127, the
                        // last two with text 391. Example: happiness 7 gives 2, so expression 126.
                        if (nText == 0)
                        {
                            Game.Interface_setTextBubble(390, _instance[0]);
                            player_setFacialExpression(125, 0x1000 /*1f*/, true);
                        }
                        else
                        {
                            if (nText > 2)
                            {
                                player_setFacialExpression(127, 0x1000 /*1f*/, true);
                            }
                            else
                            {
                                player_setFacialExpression(126, 0x1000 /*1f*/, true);
                            }
                            Game.Interface_setTextBubble(391, _instance[0]);
                        }
                        // set clear anim
                        custGroup.customerGroup_setState(9);
                        // State 9 starts a 2.5f leaving timer; payment and cleanup happen in
                        // customerGroup_update when it expires.
                        Game.Sound_play$4868d312(11, 0);
                        player_updateChain(3 /*ACTION_TAKE_TIP*/);
                    }
                    break;

                    case 6: // clear empties
                    {
                        // reset carry type & glasses
                        if (_data[8 /*PD_CARRY_TYPE*/] != 2 /*CARRY_DISP*/)
                        {
                            // Action 6 is only offered with free hands or empties, so this reset
                            // only happens from free hands, where the count is already 0.
                            _data[8 /*PD_CARRY_TYPE*/] = 2 /*CARRY_DISP*/;
                            _PlayerTrayCount = 0;
                        }

                        player_clearEmptysOnTable(_PlayerActionTargetId);
                        player_updateTrayFrame();
                        player_updateChain(4 /*ACTION_DISP_EMPTIES*/);
                        Game.Sound_play$4868d312(14, 0);
                    }
                    break;

                    case 7:
                    case 8:
                    {
                        // Actions 7 and 8 share the drop; the hotspot's first data entry is the
                        // disposal tray index.
                        player_dropTrayOnDisposalTray(Game._Board_actionData[_PlayerActionTargetId][0]);
                        Game.Sound_play$4868d312(14, 0);
                    }
                    break;

                    // collect from disp tray
                    case 9:
                    {
                        player_recoverDisposal(Game._Board_actionData[_PlayerActionTargetId][0]);
                    }
                    break;

                    // select
                    case 10:
                    {
                        // Selecting marks the group at the selected line index ready to seat when
                        // its size fits Game._Board_maxFreeSeatCount, else shows text 392; either
                        // way the selection then moves on to the next group.
                        Entity gCust = Game._Board_customerGroup[Game._Board_waitingLine[Game._Board_customerGroupSelectedLineIndex]];
                        int nCTypeId = gCust._data[3];
                        int nGCount = Game._Board_customerGroupTypeData[nCTypeId][2];

                        if (nGCount <= Game._Board_maxFreeSeatCount)
                        {
                            // show info that we are ready to seat
                            Game.Interface_setTextBubble(388, _instance[0]);
                            // set customer ready flag
                            Game.Board_setCustomerReadyToSeat(Game._Board_customerGroupSelectedLineIndex);

                            Game.Tutorial_validateStep(2);
                            Game.Tutorial_triggerHint(0);
                        }
                        else
                        {
                            // show error info
                            Game.Interface_setTextBubble(392, _instance[0]);
                        }
                        // select next customer group in line
                        Game.Board_selectNextCustomerInLine();
                    }
                    break;

                    case 12:
                    {
                        player_usePortal(_PlayerActionTargetId);
                    }
                    break;
                    case 14:
                    {
                        // Taking a complimentary item points carried instance 2 at the sprite
                        // named by the hotspot's entry 4, disabled with its animation marked
                        // ended; player_updateAnim enables it at the end of this update because
                        // carry 4 is set.
                        int[] nActionData = Game._Board_actionData[_PlayerActionTargetId];

                        _data[8 /*PD_CARRY_TYPE*/] = 4;
                        _instance[2]._sprite = Game._SpriteLib[nActionData[4]];
                        _instance[2]._enabled = false;
                        _instance[2]._animEnded = true;
                        _instance[2]._nCrtAnim = -1;
                        Game._Board_complimentaryUseCount--;
                    }
                    break;
                    case 15:
                    {
                        // Apologising clears the carried item and gives each seated group +2
                        // happiness and a smile once; group entry 12 records that it was already
                        // cheered.
                        _data[8 /*PD_CARRY_TYPE*/] = 0 /*CARRY_NONE*/;
                        for (int i = 0; i < Game._Board_actionData[_PlayerActionTargetId][31]; i++)
                        {
                            int nCust = Game._Board_actionData[_PlayerActionTargetId][17 + i];
                            Entity cg = Game._Board_customerGroup[nCust];
                            int nCD = cg._data[12 /*CD_CHEER_FLAG*/];
                            if (nCD == 0)
                            {
                                cg.customerGroup_updateHappinessValue(2);
                                ASpriteInstance asi = cg._instance[1];
                                asi.setSpriteAnim(9 /*EMOT_SMILE_ANIM*/, 1);
                                asi._enabled = true;
                                cg._data[12 /*CD_CHEER_FLAG*/] = 1;
                            }
                        }
                    }
                    break;

                    case 16:
                    {
                        _data[8 /*PD_CARRY_TYPE*/] = 0 /*CARRY_NONE*/;
                        // Returning the item restores one use.
                        ++Game._Board_complimentaryUseCount;
                    }
                    break;
                    case 17:
                    {
                        // Taking the music sets carry 5 and returns the musician to its pause
                        // state through musician_setPlaying, which hides the microphone.
                        _data[8 /*PD_CARRY_TYPE*/] = 5;
                        Game._Board_musician.musician_setPlaying();
                    }
                    break;
                    case 18:
                    {
                        // Giving music raises every seated group below 9 straight to 9 with a
                        // smile, which customerGroup_updateHappinessValue turns into the
                        // full-heart animation.
                        for (int i = 0; i < Game._Board_actionData[_PlayerActionTargetId][31]; i++)
                        {
                            int nCust = Game._Board_actionData[_PlayerActionTargetId][17 + i];
                            Entity cg = Game._Board_customerGroup[nCust];
                            int nHappiness = cg._data[5 /*CD_HAPPYNESS_VALUE*/];
                            if (nHappiness < 9)
                            {
                                cg.customerGroup_updateHappinessValue(9 - nHappiness);
                                ASpriteInstance asi = cg._instance[1];
                                asi.setSpriteAnim(9 /*EMOT_SMILE_ANIM*/, 1);
                                asi._enabled = true;
                            }
                        }
                        _data[8 /*PD_CARRY_TYPE*/] = 0 /*CARRY_NONE*/;
                    }
                    break;
                }
            }
        }

        // update chain timers
        player_updateChainTimers(nDelta);

        // update scrolling
        Game.Board_updateScrolling();

        // update player character anims
        player_updateAnim(nDelta);
    }

    //##############################################################################################################

    final void player_updateAnim(int nDelta)
    {
        // Screen position of the body sprite, using the same world-to-screen mapping as the touch
        // code.
        int nX = (((Game._Board_player._x - Game._Board_scrollingX) * 8 /*TILE_W*/) >> 12 /*FP_BASE*/) + 0;
        int nY = (((Game._Board_player._y - Game._Board_scrollingY) * 8 /*TILE_W*/) >> 12 /*FP_BASE*/) + 42;

        int nVX = _PlayerDirectionX;
        int nVY = _PlayerDirectionY;

        int nLen, nTrayType, nAnim = 0, nAnimSpeed = -1, nBaseAnim;
        nLen = _PlayerDelta;

        nTrayType = _data[8 /*PD_CARRY_TYPE*/];

        // Body animation index = direction * 6 (east 0, south 1, west 2, north 3) + 4 for taken
        // orders or 2 for buffer, empties or complimentary item, + 1 when walking; x wins over y,
        // so diagonals use the east or west set. Example: facing west with an order buffer while
        // walking gives 2 * 6 + 2 + 1 = 15.
        if (nVX > 0)
        {
            nAnim = 0 /*E_DIR*/;
        }
        else if (nVX < 0)
        {
            nAnim = 2 /*W_DIR*/;
        }
        else if (nVY > 0)
        {
            nAnim = 1 /*S_DIR*/;
        }
        else if (nVY < 0)
        {
            nAnim = 3 /*N_DIR*/;
        }

        int nDir = nAnim;

        nAnim *= 6;

        boolean bHasComplimentary = (nTrayType == 4);
        boolean bHasOrder = (nTrayType == 1 /*CARRY_BUFFER*/) ||
                            (nTrayType == 2 /*CARRY_DISP*/);

        // orders
        if (nTrayType == 3 /*CARRY_DRINK*/)
        {
            nAnim += 4;
        }
        else if (bHasOrder || bHasComplimentary)
        {
            nAnim += 2;
        }

        // walk
        if (nLen > 0)
        {
            nAnim += 1 /*ANIM_DIR_WALK*/;
        }

        // if -> if not moving & if no tray = idling
        ASpriteInstance asi = _instance[0];
        // With the idle countdown run out and no tray or complimentary item, the player turns
        // south and plays idle animation 24 or 25, keeping the current one if already idling; the
        // countdown restarts only when that animation ends. Taken orders (carry 3) don't prevent
        // idling.
        if ((_PlayerIdleTimer <= 0) && !bHasOrder && !bHasComplimentary)
        {
            // reset direction to S
            _PlayerDirectionY = 4096 /*1f*/;
            _PlayerDirectionX = 0;

            // set idle anim
            nAnim = asi._nCrtAnim;

            if ((nAnim != 24) && (nAnim != 25))
            {
                // pick one of the two idle anims
                nAnim = 24 /*ANIM_DIR_IDLE*/ + Game.Math_random(0, 2);
            }
            nAnimSpeed = 1;

            if (asi._animEnded)
            {
                _PlayerIdleTimer = 6 * 4096 /*FP_BASE*/;
            }
        }

        // The animation restarts only when it changes; otherwise it advances by nDelta.
        if (nAnim != asi._nCrtAnim)
        {
            asi.setSpriteAnim(nAnim, nAnimSpeed);
        }
        else
        {
            asi.updateSpriteAnim(nDelta);
        }
        asi._posX = nX;
        asi._posY = nY;

        asi = _instance[1];

        // Instance 1 shows the tray: animation 6 + direction * 2, plus 1 when walking; facing
        // north while walking gives 6 + 6 + 1 = 13.
        if (bHasOrder)
        {
            asi._enabled = true;
            nBaseAnim = 6 /*IANIM_BEER*/ + (nDir << 1);

            // walk
            if (nLen > 0)
            {
                nBaseAnim++;
            }

            if (nBaseAnim != asi._nCrtAnim)
            {
                asi.setSpriteAnim(nBaseAnim, -1);
            }
            else
            {
                asi.updateSpriteAnim(nDelta);
            }
        }
        else
        {
            asi._enabled = false;
        }

        asi = _instance[2];
        if (bHasComplimentary)
        {
            asi._enabled = true;

            // Instance 2 shows the complimentary item with the same direction * 2 + walking layout
            // starting at 0.
            nBaseAnim = 0 /*IANIM_COMPLIMENTARY*/ + (nDir << 1);

            // walk
            if (nLen > 0)
            {
                nBaseAnim++;
            }

            if (nBaseAnim != asi._nCrtAnim)
            {
                asi.setSpriteAnim(nBaseAnim, -1);
            }
            else
            {
                asi.updateSpriteAnim(nDelta);
            }
        }
        else
        {
            asi._enabled = false;
        }
    }

    //##############################################################################################################

    private int player_getDrawOrder()
    {
        // Sorted by body screen y plus Game._Board_scrollingScreenY, like most kinds here.
        return _instance[0].getAbsolutePosY() + Game._Board_scrollingScreenY;
    }

    //##############################################################################################################

    static private void player_drawFacialExpression(Graphics g, int nAbsX, int nAbsY, int nAnim, int nAFrame)
    {
        // Overlays the expression frame wherever the current body frame has a module with id 0, at
        // that module's offset, negating the x offset when the animation frame is mirrored and
        // combining flags by xor. The body sprite is Game._SpriteLib[Game._Board_playerSpriteId].
        ASprite as = Game._SpriteLib[Game._Board_playerSpriteId];

        // get animation frame
        int nFrame = as.getAnimFrame(nAnim, nAFrame);
        // get frame modules
        int nFrameModules = as.getFModules(nFrame);
        // get animation frame flags
        int nFrameFlags = as.getAFrameFlags(nAnim, nAFrame);

        // is on central vertical axis
        boolean bVMirror = (nFrameFlags & (1 << 0 /*TRANS_MIRROR*/)) != 0;

        // paint all items

        for (int j = 0; j < nFrameModules; j++)
        {
            // if mask flag
            if (as.getFrameModule(nFrame, j) == 0)
            {
                int nX = as.getFrameModuleX(nFrame, j);
                if (bVMirror)
                {
                    nX = -nX;
                }

                as.paintFrame(g,
                               _PlayerFacialExpressionFrame,
                               nAbsX + nX,
                               nAbsY + as.getFrameModuleY(nFrame, j),
                               nFrameFlags ^ as.getFrameModuleFlags(nFrame, j));
            }
        }
    }

    //##############################################################################################################

    private void player_draw(Graphics g)
    {
        // Paints shadow, body, face and carried items in an order depending on facing (y >= 0
        // paints items after the body), then the seating indicator and the carried music icon on
        // top.
        int nAbsX, nAbsY;
        ASpriteInstance asi = _instance[0];
        nAbsX = asi.getAbsolutePosX();
        nAbsY = asi.getAbsolutePosY();

        // draw player's shadow
        Game._SpriteLib[70 /*ID_SHADOW_SPRITE*/].paintFrame(g, 0,
                                                     nAbsX,
                                                     nAbsY,
                                                     0);

        // carried items are drawn behind the player when facing north
        if (_PlayerDirectionY >= 0)
        {
            asi.paintSprite(g);

            // draw facial expression
            if (_PlayerFacialExpressionTimer > 0)
            {
                player_drawFacialExpression(g, nAbsX, nAbsY, asi._nCrtAnim, asi._nCrtAFrame);
            }

            // draw carried items
            if (_instance[1]._enabled)
            {
                _instance[1].paintSprite(g);
            }

            if (_instance[2]._enabled)
            {
                _instance[2].paintSprite(g);
            }
        }
        else
        {
            if (_instance[1]._enabled)
            {
                _instance[1].paintSprite(g);
            }

            if (_instance[2]._enabled)
            {
                _instance[2].paintSprite(g);
            }

            asi.paintSprite(g);

            // draw facial expression
            if (_PlayerFacialExpressionTimer > 0)
            {
                player_drawFacialExpression(g, nAbsX, nAbsY, asi._nCrtAnim, asi._nCrtAFrame);
            }
        }

        // draw seating indicator
        if (_PlayerActionType == 0)
        {
            // While seating, bit 16 of seating modifier slot 4, the slot customerGroup_update uses
            // for the group being seated, shows info frame 7 centred above the player.
            if ((Game._Board_seatingHappinessModifier[4] & (1 << 4)) != 0)
            {
                int[] nPlayerRect = _instance[0].getRect();
                Game._SpriteLib[59 /*ID_INFOS_SPRITE*/].paintFrame(g, 7,
                                                            nPlayerRect[0] + ((nPlayerRect[2] -
                                                                               nPlayerRect[0]) >> 1),
                                                            nPlayerRect[1],
                                                            0);
                Game.Tutorial_triggerHint(6);
            }
        }

        if (_data[8 /*PD_CARRY_TYPE*/] == 5)
        {
            // Carrying music borrows the musician's instance 1 for one paint above the player and
            // restores its position afterwards, so musician_draw still finds it where it was.
            int[] nPlayerRect = _instance[0].getRect();
            ASpriteInstance asi1 = Game._Board_musician._instance[1];
            int nX = asi1._posX;
            int nY = asi1._posY;
            asi1._posX = nPlayerRect[0] + ((nPlayerRect[2] - nPlayerRect[0]) >> 1);
            asi1._posY = nPlayerRect[1];

            asi1.paintSprite(g);
            asi1._posX = nX;
            asi1._posY = nY;
        }
    }

    //##############################################################################################################

    final void player_updateTrayFrame()
    {
        // Rebuilds sprite 27 frames 0 and 1 from the tray: each entry adds its glass count of
        // modules showing the order type's beer frame (type entry 8), or its empty-glass frame
        // (entry 9) on an empties tray, packed from offset 0. Example: entries of 2 and 1 glasses
        // fill modules 0-1 and 2, leaving a count of 3. An empty tray writes nothing.
        int i = 0;
        int nGC = 0;
        int nTrayAnim = _data[8 /*PD_CARRY_TYPE*/];
        int nBeerFrame = 0;
        int nOffset = 0;

        while (i < _PlayerTrayCount)
        {
            // get glass count
            nGC = _data[(4 /*PD_TRAY_GLASSES(0)*/) + i];
            // get order type
            int nBeerType = _data[0 /*PD_TRAY_ORDERS(0)*/ + i];

            // get remain orders type
            if (nTrayAnim == 2)//CARRY_DISP
            {
                nBeerFrame = Game._Board_orderTypeData[nBeerType][9]; //OTD_EMPTY_FRAME
            }
            else
            {
                nBeerFrame = Game._Board_orderTypeData[nBeerType][8]; //OTD_BEER_FRAME
            }
            updateBeerFrame(0, nBeerFrame, nOffset, nGC);
            updateBeerFrame(1, nBeerFrame, nOffset, nGC);

            nOffset += nGC;
            i++;
        }
    }

    //##############################################################################################################
    //##############################################################################################################
    //##############################################################################################################

    // Customer
//##############################################################################################################

    private void customer_updateAnim(int nDelta)
    {
        // Animates one customer from its group's state. Seated customers change animation only
        // when the current one has ended and their random 2f..6f timer has expired, so members
        // fall out of step; customers of a group without a table choose walking or standing
        // animations from the group's movement.
        Entity cg = Game._Board_customerGroup[_data[0]];
        int nActionId = cg._data[4 /*CD_ACTION_ID*/];
        int nCGTypeId = cg._data[3];
        int nGroupState = cg._state;

        int nDir;
        int[] nCGTData = Game._Board_customerGroupTypeData[nCGTypeId];

        ASpriteInstance asi = _instance[0];
        ASpriteInstance asi2 = null;

        // get handled drink
        if (_data[1] >= 0)
        {
            // The held drink is the table's drink entity at table entry 30 plus this customer's
            // slot (entry 1).
            int nDrinkInstanceID = Game._Board_actionData[nActionId][30] + _data[1];
            asi2 = Game._Board_drink[nDrinkInstanceID]._instance[0];
        }
        // Happiness is reduced to a level that offsets every animation id: 0..2 gives 0, 3..5
        // gives 1, 6 and more give 2.
        int nHappyness = Game.Math_min(cg._data[5] / 3, 2);
        if (nActionId >= 0)
        {
            // get direction
            nDir = (_data[3] == 1) ? 1 : 0;

            // update anim timer
            boolean bExpired = (_data[2] <= 0) ? true : false;
            // Expiry is judged before subtracting, so a change comes at least one frame after the
            // timer runs out.
            if (!bExpired)
            {
                _data[2] -= nDelta;
            }

            if (asi._animEnded && bExpired)
            {
                // get order type
                int nOrderType = nCGTData[14];
                int[] nOTD = Game._Board_orderTypeData[nOrderType];
                int nEatDrink = nOTD[3];
                int nDrinkTalk = nOTD[7];

                // set next random data
                _data[2] += Game.Math_random(0x2000 /*2f*/,
                                            0x6000 /*6f*/);
                // update customer anim
                switch (nGroupState)
                {
                    // Direction 1 picks the other column of body animations: idle 0/15, eat 3/21,
                    // talk 6/24 and 9/18, clear 12/27, each plus the level.
                    case 3:
                    {
                        asi._enabled = true;
                        if (nDir == 1)
                        {
                            asi.setSpriteAnim((18 /*TALK_CUST*/ + nHappyness),
                                               -1);
                        }
                        else
                        {
                            asi.setSpriteAnim((9 /*TALK_CUST*/ + nHappyness),
                                               -1);
                        }
                    }
                    break;

                    case 4:
                    {
                        asi.setSpriteAnim(nDir == 1 ? (24 + nHappyness) : (6 + nHappyness), -1);
                        asi._enabled = true;
                    }
                    break;

                    case 5:
                    {
                        asi._enabled = true;
                        if (nDir == 1)
                        {
                            asi.setSpriteAnim((15 /*IDLE_CUST*/ + nHappyness),
                                               1);
                        }
                        else
                        {
                            asi.setSpriteAnim((0 /*IDLE_CUST*/ + nHappyness),
                                               1);
                        }
                    }
                    break;

                    // Eating alternates between the eat and idle animation at each change, the
                    // held drink switching between order-type entries 0 and 1 (direction 0) or 4
                    // and 5 (direction 1); starting to eat zeroes the timer so the next change
                    // follows as soon as the eat animation ends.
                    case 6:
                    {
                        int nAnim, nAnim2, nAnim3, nAnim4;
                        if (nDir == 1)
                        {
                            nAnim = (21 /*EAT_CUST*/ + nHappyness);
                            nAnim2 = (15 /*IDLE_CUST*/ + nHappyness);
                            nAnim4 = nOTD[5];
                            nAnim3 = nOTD[4];
                        }
                        else
                        {
                            nAnim = (3 /*EAT_CUST*/ + nHappyness);
                            nAnim2 = (0 /*IDLE_CUST*/ + nHappyness);
                            nAnim4 = nOTD[1];
                            nAnim3 = nOTD[0];
                        }

                        // animate eating
                        asi._enabled = true;
                        asi2._enabled = true;
                        if (asi._nCrtAnim == nAnim)
                        {
                            asi.setSpriteAnim(nAnim2, 1);
                            asi2.setSpriteAnim(nAnim4, 1);
                        }
                        else
                        {
                            asi.setSpriteAnim(nAnim, 1);
                            asi2.setSpriteAnim(nAnim3, 1);
                            // setup randomize talking customer phases
                            _data[2] = 0;
                        }
                    }
                    break;

                    case 7:
                    {
                        // update anim
                        asi._enabled = true;
                        asi2._enabled = true;
                        if (nDir == 1)
                        {
                            asi.setSpriteAnim((24 /*TALK_CUST*/ + nHappyness),
                                               -1);
                            asi2.setSpriteAnim(nDrinkTalk, -1);
                        }
                        else
                        {
                            asi.setSpriteAnim((6 /*TALK_CUST*/ + nHappyness),
                                               -1);
                            asi2.setSpriteAnim(nEatDrink, -1);
                        }
                    }
                    break;

                    // Leaving plays the clear animation with level + 1 as its second argument.
                    case 9:
                    {
                        // update anim
                        asi._enabled = true;
                        asi2._enabled = true;
                        if (nDir == 1)
                        {
                            asi.setSpriteAnim((27 /*LEFT_CLEAR_CUST*/ + nHappyness),
                                               nHappyness + 1);
                            asi2.setSpriteAnim(nDrinkTalk, -1);
                        }
                        else
                        {
                            asi.setSpriteAnim((12 /*LEFT_CLEAR_CUST*/ + nHappyness),
                                               nHappyness + 1);
                            asi2.setSpriteAnim(nEatDrink, -1);
                        }
                    }
                    break;
                }
            }
            else
            {
                // update customer anim
                asi.updateSpriteAnim(nDelta);

                // update drink anim
                if ((asi2 != null) && asi2._enabled)
                {
                    asi2.updateSpriteAnim(nDelta);
                }
            }
        }
        else
        {
            // Without a table only states 1 and 2 show a customer; other states hide it.
            if ((nGroupState == 1) ||
                (nGroupState == 2))
            {
                // update direction & anim
                int nDirX = cg._data[9];
                int nDirY = cg._data[10];

                int nAnim;

                int nBlackAnim = 0;

                // Group entry 11 is the length walked this frame; non-zero selects 39, 33, 45 and,
                // facing north, 49, zero selects 36, 30, 42 and 48.
                nBlackAnim = cg._data[11] != 0 ? 1 : 0;


                // get direction
                asi._enabled = true;
                if (nDirX == 0 && nDirY == 0)
                {
                    // No direction at all uses animation 36 plus the level.
                    nAnim = 36 /*IDLE_CUST*/ + nHappyness;
                }
                else
                {
                    if (Game.Math_abs(nDirX) > Game.Math_abs(nDirY))
                    {
                        if (nDirX < 0)
                        {
                            nAnim = ((nBlackAnim != 0) ? 39 : 36 /*MOVE_W_CUST*/) + nHappyness;
                        }
                        else
                        {
                            nAnim = ((nBlackAnim != 0) ? 33 : 30 /*MOVE_E_CUST*/) + nHappyness;
                        }
                    }
                    else
                    {
                        if (nDirY < 0)
                        {
                            nAnim = (nBlackAnim != 0) ? 49 : 48;
                        }
                        else
                        {
                            nAnim = ((nBlackAnim != 0) ? 45 : 42 /*MOVE_S_CUST*/) + nHappyness;
                        }
                    }
                }
                // A walk animation restarts when it changes or has ended, so it keeps looping.
                if ((asi._nCrtAnim != nAnim) || asi._animEnded)
                {
                    asi.setSpriteAnim(nAnim, -1);
                }
                else
                {
                    asi.updateSpriteAnim(nDelta);
                }
            }
            else
            {
                asi._enabled = false;
            }
        }
    }

    //##############################################################################################################

    private void customer_resetAnims()
    {
        // Marks the body animation and any held drink animation as ended and zeroes the timer, so
        // the next customer_updateAnim picks a fresh animation at once. It reads the group's table
        // id, so it must run while that id is still set.
        ASpriteInstance asi = _instance[0];
        asi._animEnded = true;

        // get handled drink
        if (_data[1] >= 0)
        {
            // grt group
            int nGroupId = _data[0];
            // get group data
            Entity cg = Game._Board_customerGroup[nGroupId];
            int nActionId = cg._data[4 /*CD_ACTION_ID*/];

            // get handled drink
            Entity drink = Game._Board_drink[Game._Board_actionData[nActionId][30] + _data[1]];
            drink._instance[0]._animEnded = true;
        }

        // update anim timer
        _data[2] = 0;
    }

    //##############################################################################################################

    private void customer_drawDrink(Graphics g, int nActionId)
    {
        // get handled drink
        int nDrinkInstanceID = Game._Board_actionData[nActionId][30] + _data[1];
        // Paints the held drink only when its sprite is enabled; the caller chooses whether it
        // lands behind or in front of the body.
        ASpriteInstance asi = Game._Board_drink[nDrinkInstanceID]._instance[0];

        // draw handled drink
        if (asi._enabled)
        {
            asi.paintSprite(g);
        }
    }

    //##############################################################################################################

    private void customer_draw(Graphics g)
    {
        // Paints one group member: edge arrows, leaving emoticons, drink, shadow, body, group-size
        // box and selection bubble, then the group's emoticon above this member.
        Entity custGroup = null;
        ASpriteInstance asi2 = null;

        int nDir, nGroupState, nActionId;

        nDir = 0;
        int nGroupId = _data[0];

        // get group state
        nDir = (_data[3] == 1) ? 1 : 0;

        // ignore id no customers
        if (nGroupId >= 0)
        {
            // get group data
            custGroup = Game._Board_customerGroup[nGroupId];

            nGroupState = custGroup._state;

            nActionId = custGroup._data[4 /*CD_ACTION_ID*/];

            // customer sprite
            ASpriteInstance asi = _instance[0];
            int[] nRect;

            int nNearEdgeRegion = -1;

            // check for near edge region
            if (nGroupState == 4 /*CUSTOMER_SURVE_WAIT*/)
            {
                // left
                nNearEdgeRegion = 0;
            }
            else if (nGroupState == 7 /*CUSTOMER_EATING*/)
            {
                // left
                nNearEdgeRegion = 6;
            }
            else if (nGroupState == 1 /*CUSTOMER_WALKING_TO_ENTER*/)
            {
                // left
                nNearEdgeRegion = 2;
            }

            // check if in right position
            nRect = asi.getRect();

            // get sprite pos
            int nX = nRect[0] + ((nRect[2] - nRect[0]) >> 1);
            int nY = nRect[1];

            // Off-screen members in states 4, 7 and 1 post an edge arrow: region 0, 6 or 2, plus 1
            // when the member's centre lies right of 240, the screen width used here.
            if (nNearEdgeRegion >= 0)
            {
                if (nX > 240)
                {
                    // right
                    Game.Interface_actionNotifierAdd(nNearEdgeRegion + 1, //ACTION_ARROW_OFFSET_RIGHT
                                                      asi.getAbsolutePosX(),
                                                      asi.getAbsolutePosY());
                }
                else if (nX < 0)
                {
                    // left
                    Game.Interface_actionNotifierAdd(nNearEdgeRegion,
                                                      asi.getAbsolutePosX(),
                                                      asi.getAbsolutePosY());
                }
            }

            // no repaint, not in screen
            if (nRect[0] > 240 || nRect[2] < 0)
            {
                // A member fully outside 0..240 paints nothing, after any arrow was posted.
                return;
            }

            if (nGroupState == 9 /*CUSTOMER_LEAVING_HAPPY*/)
            {
                // draw emoticon expression
                ASprite spr = Game._SpriteLib[25 /*ID_CHARACTERANIMS_SPRITE*/];
                // The body instance's _loop is subtracted from min(3, happiness / 3), capped at 2,
                // plus 3 for direction 1, and the frame is painted while not negative. Example:
                // happiness 7 with _loop 0, 1 and 2 gives frames 2, 1 and 0, and nothing from
                // _loop 3.
                int nFOff = _instance[0]._loop;
                // happyness level
                int nCount = custGroup._data[5 /*CD_HAPPYNESS_VALUE*/];
                nCount /= 3;
                // cap to max value on every group
                nCount = Game.Math_min(3, nCount);
                int nIEF = (nDir == 1) ? 3 : 0;

                nCount -= nFOff;

                nCount = Game.Math_min(nCount, 2);
                // custom paint
                if (nCount >= 0)
                {
                    spr.paintFrame(g, nIEF + (nCount),
                                   asi.getAbsolutePosX(),
                                   asi.getAbsolutePosY(),
                                   asi._flags);
                }
            }

            // Direction 1 paints the drink behind the body; direction 0 paints it in front further
            // down.
            if ((nDir == 1) && (nActionId >= 0))
            {
                customer_drawDrink(g, nActionId);
            }

            // set shadow sprite
            if ((nGroupState == 1
                 /*CUSTOMER_WALKING_TO_ENTER*/) ||
                (nGroupState == 2
                 /*CUSTOMER_WAITING_TO_ENTER*/))
            {
                Game._SpriteLib[70 /*ID_SHADOW_SPRITE*/].paintFrame(g, 0,
                                                             asi.getAbsolutePosX(),
                                                             asi.getAbsolutePosY(),
                                                             0);
            }

            asi.paintSprite(g);

            // draw waiting cust pointer
            if ((nGroupState == 1
                 /*CUSTOMER_WALKING_TO_ENTER*/) ||
                (nGroupState == 2))
            {
                // get group members
                int nGC = Game._Board_customerGroupTypeData[custGroup._data[3]][2];
                // get customer sprite position
                int nAbsX = asi.getAbsolutePosX();
                // The number box 7 pixels above the feet shows the group size.
                int nAbsY = asi.getAbsolutePosY();

                // draw number
                Game.Interface_drawNumberBox(nAbsX, nAbsY - 7, nGC);

                // draw selection outline.
                if ((nGroupState == 1) && (_PlayerActionType == 10
                                           // ClIENT waiting to enter can be selected
                                          ) && (custGroup._data[0]) == Game._Board_waitingLine[Game._Board_customerGroupSelectedLineIndex])
                {

                    // get head
                    int[] nCTD = Game._Board_customerGroupTypeData[custGroup._data[3]];
                    // Only a walking group that is the current selection, while selecting is the
                    // player's action, shows its name bubble; type entry 1 replaces entry 0 as
                    // text id when type entry 16 shares a bit with Game._Board_modifier and entry
                    // 1 is not -1.
                    int nType = -1;

                    if ((nCTD[16] & Game._Board_modifier) != 0)
                    {
                        nType = nCTD[1];
                    }
                    if (nType == -1)
                    {
                        nType = nCTD[0];
                    }

                    // draw bubble
                    Game.Interface_drawTextBubble(Game._Text_string[nType], nAbsX, nRect[1], false);
                }
            }
            if (nDir == 0 && nActionId >= 0)
            {
                customer_drawDrink(g, nActionId);
            }

            // draw imoticon
            asi2 = custGroup._instance[1]; //CUSTOMER_HEART_INSTANCE
            // The heart of instance 1 takes precedence over the emotion of instance 0; either is
            // moved to this member's top centre before painting, so every member reaching here
            // paints the group's emoticon over its own head.
            if (asi2._enabled)
            {
                // paint emoticon on heads
                asi2._posX = nX;
                asi2._posY = nY;
                // draw
                asi2.paintSprite(g);
            }
            else
            {
                asi2 = custGroup._instance[0];
                if (asi2._enabled)
                {
                    // paint emoticon on heads
                    asi2._posX = nX;
                    asi2._posY = nY;
                    // draw
                    asi2.paintSprite(g);
                }
            }
        }
    }

    //##############################################################################################################

    private int customer_getDrawOrder()
    {
        // Returns -1 for members without a group, in an inactive group or with a disabled sprite;
        // seated members add the table's z offset for their slot (table entries 13..).
        int nPOZ = -1;
        Entity custGroup;

        int nGroupId = _data[0];

        if (nGroupId >= 0)
        {
            custGroup = Game._Board_customerGroup[nGroupId];

            if ((custGroup._state != 0) &&
                _instance[0]._enabled)
            {
                int nActionId = custGroup._data[4 /*CD_ACTION_ID*/];
                nPOZ = _instance[0].getAbsolutePosY() + Game._Board_scrollingScreenY;

                if (nActionId >= 0)
                {
                    nPOZ += Game._Board_actionData[nActionId][13  /*HA_DRINK_Z_ORDER(0)*/ + _data[1]];
                }
            }
        }

        // don't draw
        return nPOZ;
    }

    //##############################################################################################################
    //##############################################################################################################
    //##############################################################################################################

    // CustomerGroup
//##############################################################################################################

    final void customerGroup_setHeartAnim(int nSeatingModifier, boolean bLoop)
    {
        // Turns the seating score into a preview heart: 1, 2 and -1 map to animations 4, 6 and 5
        // without looping and 7, 9 and 8 with looping; score 0 hides the heart. Leaving groups
        // keep theirs.
        int nAnim = -1;
        int nHeartVal = getSeatingModifierValue(nSeatingModifier);

        if (_state == 9)//CUSTOMER_LEAVING_HAPPY
        {
            // don't change while leaving
            return;
        }

        switch (nHeartVal)
        {
            case 1:
            {
                nAnim = bLoop ? 7 /*EMOT_HEART_D_ANIM*/ : 4 /*EMOT_HEART_B_ANIM*/;
            }
            break;
            case 2:
            {
                nAnim = bLoop ? 9 /*EMOT_HEART_F_ANIM*/ : 6 /*EMOT_HEART_C_ANIM*/;
            }
            break;
            case -1:
            {
                nAnim = bLoop ? 8 /*EMOT_HEART_E_ANIM*/ : 5 /*EMOT_HEART_A_ANIM*/;
            }
            break;
        }

        ASpriteInstance asi = _instance[1]; //CUSTOMER_HEART_INSTANCE

        if (nAnim >= 0)
        {
            // Restarts only when hidden, finished or different, so calling this every frame keeps
            // one animation running.
            if (!asi._enabled ||
                asi._animEnded ||
                (asi._nCrtAnim != nAnim))
            {
                asi.setSpriteAnim(nAnim, bLoop ? 1 : -1);
                asi._enabled = true;
            }
        }
        else
        {
            asi._animEnded = true;
            asi._enabled = false;
        }
    }

    //##############################################################################################################

    final void customerGroup_setState(int nState)
    {
        // Every state change reloads the happiness decay timer (entry 1) from type entry 11 and
        // sets the state timer (entry 2): type entry 13 for eating (6), type entry 12 or 0x5000
        // when entry 8 is 1 for waiting to order (3), 2.5f for leaving (9), and otherwise 0, which
        // customerGroup_updateTimer never fires on. Member animations are reset last.
        int nGroupTypeId = -1;
        _state = nState;
        nGroupTypeId = _data[3];
        int[] CGTD = Game._Board_customerGroupTypeData[nGroupTypeId];
        _data[1] = CGTD[11];
        if (_state == 6)
        {
            // eating state
            _data[2] = CGTD[13];
        }
        else
        {
            if (_state == 3)
            {
                //waiting to order
                _data[2] = (_data[8] == 1) ? 0x5000 /*5f*/ : CGTD[12];
            }
            else if (_state == 9)
            {
                // run earnings prompt for this customer
                _data[2] = 0x2800 /*2.5f*/;

                // Get happiness value and price to pay for customer group
                int nHappyness = Game.Math_min(_data[5 /*CD_HAPPYNESS_VALUE*/],
                                                      9 /*HAPPYNESS_STEPS*/);
                // Price comes from type entry 17 + happiness capped at 9, colour from the level: 0
                // gives 1, 1 gives 3, 2 gives 2. Example: happiness 5 reads entry 22 with colour
                // 3.
                int nTotalPrice = CGTD[17 + nHappyness];
                int nMoneyAnimFlag = Game.Math_min(
                        nHappyness / 3, 2);

                // get amount animation
                int nColor = 2;
                if (nMoneyAnimFlag == 0) nColor = 1;
                else if (nMoneyAnimFlag == 1) nColor = 3;
                // show point earned animation
                ASprite.valToStr(Game.Math_abs(nTotalPrice));
                // The floating text is built right to left in the shared ASprite._DrawValBuffer:
                // after the price digits from valToStr, single characters from text entries 394,
                // 396 (only for a negative price), 398 and 397 are prepended by decrementing
                // s_index1, then valToStr is called with the group size at s_index1.
                ASprite._DrawValBuffer[--ASprite.s_index1] = Game._Text_string[394][0];
                if (nTotalPrice < 0) ASprite._DrawValBuffer[--ASprite.s_index1] = Game._Text_string[396][0];
                ASprite._DrawValBuffer[--ASprite.s_index1] = Game._Text_string[398][0];
                ASprite._DrawValBuffer[--ASprite.s_index1] = Game._Text_string[397][0];
                int nTL = ASprite.s_index2;
                ASprite.valToStr(CGTD[2],
                        ASprite.s_index1);

                // The text starts at the group's x on screen and the table hotspot's y.
                int nX = customerGroup_getPosX() + Game._Board_scrollingScreenX;
                int nY = (Game._Board_actionSpriteHotSpot[_data[4 /*CD_ACTION_ID*/]][1]);

                int nTransID = Game.Interface_floatingTextAnimLaunch(ASprite._DrawValBuffer, ASprite.s_index1, nTL, nColor, nX, nY, 0, 0,
                                                                      // vel
                                                                      1,
                                                                      0x2800 /*2.5f*/);
                // Entry 14 keeps the id returned by Interface_floatingTextAnimLaunch.
                _data[14 /*CD_HEART_ANIM*/] = nTransID;

                // clear
                ASprite.s_index1 = 0;
                ASprite.s_index2 = 0;

                // A heart instance with negative _loop is hidden when leaving starts.
                if (_instance[1 /*CUSTOMER_HEART_INSTANCE*/]._loop < 0)
                {
                    _instance[1 /*CUSTOMER_HEART_INSTANCE*/]._enabled = false;
                    _instance[1 /*CUSTOMER_HEART_INSTANCE*/]._animEnded = true;
                }
            }
            else
            {
                _data[2] = 0;
            }
        }
        // Members restart their animations for the new state; this reads the table id (entry 4),
        // which customerGroup_leave clears only after calling here.
        customerGroup_resetCharacterAnimations();
    }

    //##############################################################################################################

    final void customerGroup_updateHappinessValue(int nDelta)
    {
        // Adds nDelta to happiness and reacts to thresholds crossed: down past 5, 3 or 1 shows the
        // ragged, half or empty heart (the last with sound 12); up to 9 shows the full heart;
        // rising above 3 hides it, and rising above 1 shows the half heart if still at most 3,
        // else hides it. Only the first matching case applies. Example: 6 to 3 crosses 5 and 3 but
        // plays only the ragged heart.
        int nOldVal = _data[5 /*CD_HAPPYNESS_VALUE*/];

        int nVal = _data[5 /*CD_HAPPYNESS_VALUE*/] + nDelta;
        // tutorial ease, happiness kept at 6 or above
        if (Game._Tutorial_enabled)
        {
            if (nVal < 6)
            {
                nVal = 6;
            }
        }

        // A leaving group ignores changes entirely, the tutorial floor included.
        if (_state == 9 /*CUSTOMER_LEAVING_HAPPY*/)
        {
            // don't change while leaving
            return;
        }

        // update value
        _data[5 /*CD_HAPPYNESS_VALUE*/] = nVal;

        ASpriteInstance asi = _instance[0];

        // update heart
        if (nDelta < 0)
        {
            if ((nOldVal > 5) && (nVal <= 5))
            {
                // get mad anim
                asi.setSpriteAnim(2 /*IANIM_RAGGED_HEART*/,
                                   3 /*IANIM_RAGGED_DURATION*/);
                asi._enabled = true;
            }
            else
            if ((nOldVal > 3) && (nVal <= 3))
            {
                asi.setSpriteAnim(1 /*IANIM_HALF_HEART*/,
                                   -1);
                asi._enabled = true;
            }
            else
            if ((nOldVal > 1) && (nVal <= 1))
            {
                // empty heart anim
                asi.setSpriteAnim(0 /*IANIM_EMPTY_HEART*/,
                                   -1);
                asi._enabled = true;
                Game.Sound_play$4868d312(12, 0);
            }
        }
        else
        {
            if (nDelta > 0)
            {
                if ((nOldVal < 9) && (nVal >= 9))
                {
                    // get smile anim
                    asi.setSpriteAnim(3 /*IANIM_HEART*/,
                                       3 /*IANIM_RAGGED_DURATION*/);
                    asi._enabled = true;
                }
                else
                if ((nOldVal <= 3) && (nVal > 3))
                {
                    asi._enabled = false;
                    asi._animEnded = true;
                }
                else
                if ((nOldVal <= 1) && (nVal > 1))
                {

                    if (nVal <= 3)
                    {
                        asi.setSpriteAnim(1 /*IANIM_HALF_HEART*/,
                                           -1);
                        asi._enabled = true;
                    }
                    else
                    {
                        asi._enabled = false;
                        asi._animEnded = true;
                    }
                }
            }
        }

        // less than 0, leave angry
        if (nVal < 0)
        {
            // Below 0 the group leaves angry and pays type entry 17, the happiness-0 price, per
            // member.
            int nPricePerPerson = Game._Board_customerGroupTypeData[_data[3]][17];
            int nGC = Game._Board_customerGroupTypeData[_data[3]][2];

            // remove customer from any line
            if ((_state == 1 /*CUSTOMER_WALKING_TO_ENTER*/) ||
                (_state == 2 /*CUSTOMER_WAITING_TO_ENTER*/))
            {
                int nIndex = 0;
                if (_state == 2)
                {
                    // A group waiting to enter (state 2) is the one chosen to seat: it is removed
                    // at that line index, the choice is cleared and a pending seat action
                    // cancelled. A walking group (state 1) is looked up by id in the waiting line.
                    nIndex = Game._Board_customerGroupToSeatLineIndex;
                    Game._Board_customerGroupToSeatLineIndex = -1;
                    // select next customer group in line
                    if (_PlayerActionType == 0 /*ACTION_SEAT*/)
                    {
                        _PlayerActionTargetId = -1;
                        // invalidate action
                        _PlayerActionType = -1;
                    }
                }
                else
                {
                    while ((nIndex < Game._Board_waitingLineSize) &&
                           (Game._Board_waitingLine[nIndex] != _data[0]))
                    {
                        nIndex++;
                    }
                }
                Game.Board_removeCustomerGroupFromWaitingLine(nIndex);

                // invalidate selection if no customer group remain
                if (_PlayerActionType == 10 /*ACTION_SELECT*/ &&
                    Game._Board_waitingLine[(Game._Board_customerGroupSelectedLineIndex)] == -1)
                {
                    // invalidate action
                    _PlayerActionType = -1;
                }
            }

            // add money to player
            Game.Interface_addMoney(nPricePerPerson * nGC,
                                     1 /*MONEY_LAUNCH_AT_DEF_POS*/,
                                     this);

            // reset table, set need cleaning
            if (_data[6 /*CD_ORDER_FLAG*/] != 0)
            {
                // Only a group that already got its order leaves empty glasses on the table.
                customerGroup_setNeedDisposal();
            }
            customerGroup_leave();
        } // angry leave state
    }

    //##############################################################################################################

    private void customerGroup_updateHappiness(int nDelta)
    {
        // Counts the decay timer down; each expiry adds the period back, keeping the overshoot,
        // resets member animations and costs one happiness point. Example: period 0x3000 and a
        // timer at -0x100 give 0x2F00 until the next loss. A timer at 0 or below never decays.
        if (_data[1] > 0)
        {
            _data[1] -= nDelta;
            if (_data[1] <= 0)
            {
                int nGroupTypeId = -1;
                nGroupTypeId = _data[3];
                int[] CGTD = Game._Board_customerGroupTypeData[nGroupTypeId];
                _data[1] += CGTD[11];
                customerGroup_resetCharacterAnimations();
                // reduce customer happiness
                customerGroup_updateHappinessValue(-1);
            }
        }
    }

    //##############################################################################################################

    private boolean customerGroup_updateTimer(int nDelta)
    {
        // Returns true only on the frame the state timer falls from positive to 0 or below;
        // afterwards, or when it starts at 0, it returns false.
        if (_data[2] > 0)
        {
            _data[2] -= nDelta;
            if (_data[2] <= 0)
            {
                return true;
            }
        }
        return false;
    }

    //##############################################################################################################

    private void customerGroup_setNeedDisposal()
    {
        // set we need to clean
        int nAction = _data[4];
        // For a seated group, each member's table slot (customer entry 1) is marked as holding an
        // empty glass (table entry 21 + slot = 1) and the matching drink entity is activated with
        // the group's order type, so the empties are drawn and can be collected or cleaned.
        if (nAction >= 0)
        {
            int[] nActionData = Game._Board_actionData[nAction];

            int nCustomerGroupId = _data[3];
            int nGC = Game._Board_customerGroupTypeData[nCustomerGroupId][2];
            int nOrderType = Game._Board_customerGroupTypeData[nCustomerGroupId][14];
            int nOffset = nActionData[30];
            for (int j = 0; j < nGC; j++)
            {
                int nDrinkId = Game._Board_customer[_data[7] + j]._data[1];
                nActionData[21 + nDrinkId] = 1;

                Game._Board_drink[nOffset + nDrinkId]._data[1] = 1;
                Game._Board_drink[nOffset + nDrinkId]._data[4] = nOrderType;
            }
        }
    }

    //##############################################################################################################

    private void customerGroup_leave()
    {
        // leave
        // update table waiting customers
        if (_data[4 /*CD_ACTION_ID*/] >= 0)
        {
            // reset table seating ids
            int[] nActionData = Game._Board_actionData[_data[4 /*CD_ACTION_ID*/]];
            // The group id is found among the table's seated ids and later ones are shifted down
            // before the count (entry 31) drops; the id must be listed there, since the search
            // loop has no bound.
            int nGroupId = _data[0];

            int nIndex = 0;
            while (nActionData[17 + nIndex] != nGroupId)
            {
                nIndex++;
            }
            while (nIndex < nActionData[31] - 1)
            {
                nActionData[17 + nIndex] = nActionData[17 + nIndex + 1];
                nIndex++;
            }
            nActionData[31]--;
        }

        // reset customer group struct param.
        customerGroup_setState(0);

        // set action to none
        _data[4 /*CD_ACTION_ID*/] = -1;

        // update maximum seat count
        Game.Board_updateMaxFreeSeatCount();

        // check for game ended
        Game.Board_checkGameEnded();
    }

    //##############################################################################################################

    private void customerGroup_resetCharacterAnimations()
    {
        // Resets every member, including those not animated while the group is in line.
        int nStartCustomerID = _data[7];
        int nGroupTypeID = _data[3];
        int nGC = Game._Board_customerGroupTypeData[nGroupTypeID][2];
        for (int j = 0; j < nGC; j++)
        {
            Entity cust = Game._Board_customer[nStartCustomerID + j];
            cust.customer_resetAnims();
        }
    }

    //##############################################################################################################

    final void customerGroup_update(int nDelta)
    {
        // exclude innactive entities
        if (_state == 0 /*CUSTOMER_INACTIVE*/)
        {
            return;
        }

        int nStartCustomerID = _data[7];
        int nGroupTypeID = _data[3];
        int[] nGTD = Game._Board_customerGroupTypeData[nGroupTypeID];
        int nGC = nGTD[2];
        int nActionId = _data[4];

        // update members

        if ((_state == 1
                /*CUSTOMER_WALKING_TO_ENTER*/) ||
            (_state == 2
                /*CUSTOMER_WAITING_TO_ENTER*/))
        {
            // While walking or waiting to enter, only the first member is animated; the group
            // moves as that one customer.
            nGC = 1;
        }

        for (int j = 0; j < nGC; j++)
        {
            Entity cust = Game._Board_customer[nStartCustomerID + j];

            cust.customer_updateAnim(nDelta);
        }

        switch (_state)
        {
            case 1:
                // walking to enter
            {
                customerGroup_updateHappiness(nDelta);
            }
            break;

            case 2:
                // waiting to enter
            {
                // move, select entity
                Entity cust = Game._Board_customer[nStartCustomerID];
                // The group follows the player; per-axis offsets are clamped to 6f, which also
                // keeps each square below 2^31 (0x6000 * 0x6000 = 0x24000000).
                int nDX = (Game._Board_player._x - _x);
                int nDY = (Game._Board_player._y - _y);

                // clamp max threshold

                if (Game.Math_abs(nDX) > 0x6000 /*6f*/)
                {
                    nDX = Game.Math_sign(nDX) * 0x6000 /*6f*/;
                }
                if (Game.Math_abs(nDY) > 0x6000 /*6f*/)
                {
                    nDY = Game.Math_sign(nDY) * 0x6000 /*6f*/;
                }

                // get length
                int nLen = Game.Math_sqrt(((nDX * nDX) >> 12 /*FP_BASE*/) + ((nDY * nDY) >> 12 /*FP_BASE*/));

                // Beyond the 0x3064 threshold the group walks toward the player, stopping 3f short
                // and at most the walking speed times nDelta; entries 9, 10 and 11 store the unit
                // direction and the step for customer_updateAnim.
                if (nLen > 0x3064)
                {
                    int nU = _x;
                    int nV = _y;
                    int nNewLen = nLen;
                    // Dividing by the length gives a fixed-point unit vector; nDX 0x5000 and nDY 0
                    // with a length of 0x5000 give (0x1000, 0).
                    int nNDX = (nDX << 12 /*FP_BASE*/) / nLen;
                    int nNDY = (nDY << 12 /*FP_BASE*/) / nLen;

                    // keep a distance from the player
                    nLen -= 0x3000 /*3f*/;

                    // limit to walking speed
                    nLen = Game.Math_min(nLen, (0x10400 * nDelta) >> 12
                                      /*FP_BASE*/);

                    _data[9] = nNDX;
                    _data[10] = nNDY;
                    _data[11] = nLen;

                    checkBoardCollisions(nNDX, nNDY, nLen, 2);

                    nDX = (Game._Board_player._x - _x);
                    nDY = (Game._Board_player._y - _y);

                    // clamp max threshold
                    if (Game.Math_abs(nDX) > 0x6000 /*6f*/)
                    {
                        nDX = Game.Math_sign(nDX) * 0x6000 /*6f*/;
                    }
                    if (Game.Math_abs(nDY) > 0x6000 /*6f*/)
                    {
                        nDY = Game.Math_sign(nDY) * 0x6000 /*6f*/;
                    }

                    // If the collision move ended farther from the player than the distance
                    // measured before it, the move is undone.
                    if (Game.Math_sqrt(((nDX * nDX) >> 12) + ((nDY * nDY) >> 12)) > nNewLen)
                    {
                        _x = nU;
                        _y = nV;
                    }
                }
                else
                {
                    // stop
                    _data[11] = 0;
                }

                // Only the first member's sprite is placed, using the player's world-to-screen
                // mapping.
                cust._instance[0]._posX = (((_x - Game._Board_scrollingX) * 8 /*TILE_W*/) >> 12) + 0;
                cust._instance[0]._posY = (((_y - Game._Board_scrollingY) * 8 /*TILE_W*/) >> 12) + 42;

                customerGroup_updateHappiness(nDelta);
            }
            break;

            case 3:
                // waiting for drink order
            {
                // States 3 and 6 advance on their state timers alone; states 1, 2, 4, 5 and 7 lose
                // happiness over time.
                if (customerGroup_updateTimer(nDelta))
                {
                    Game.Tutorial_validateStep(3);
                    customerGroup_setState(4 /*CUSTOMER_SURVE_WAIT*/);
                }
            }
            break;

            case 4:
                // waiting to serve
            {
                customerGroup_updateHappiness(nDelta);
            }
            break;

            case 5:
                // waiting to be served
            {
                customerGroup_updateHappiness(nDelta);
            }
            break;

            case 6:
                // eating
            {
                // wait for eating action
                if (customerGroup_updateTimer(nDelta))
                {
                    Game.Tutorial_validateStep(7);
                    customerGroup_setState(7);
                }
            }
            break;

            case 7:
                // finished eating
            {
                customerGroup_updateHappiness(nDelta);
            }
            break;

            case 9:
                // leaving signal
            {
                // wait for random amount of time
                if (customerGroup_updateTimer(nDelta))
                {
                    // add happyness, give money back
                    int nHappyness = _data[5 /*CD_HAPPYNESS_VALUE*/];

                    // Payment uses the price and colour mapping of customerGroup_setState times
                    // the member count; happiness 10 is capped to 9, reads type entry 26 and uses
                    // flag 2.
                    int nMoneyAnimFlag = 2;
                    // Get happiness value and price to pay for customer group
                    if (nHappyness > (9 /*HAPPYNESS_STEPS*/))
                        nHappyness = (9 /*HAPPYNESS_STEPS*/);

                    int nTotalPrice = nGTD[17/*ITEM_POS_PL*/ + nHappyness];
                    int nLevel = Game.Math_min(nHappyness / 3,
                                                           2);
                    if (nLevel == 0) nMoneyAnimFlag = 1;
                    else if (nLevel == 1) nMoneyAnimFlag = 3;

                    // add money
                    Game.Interface_addMoney(
                            nTotalPrice * nGC,
                            nMoneyAnimFlag, this);
                    // clean
                    customerGroup_setNeedDisposal();
                    // Empties are marked before leaving, because customerGroup_leave clears the
                    // table id customerGroup_setNeedDisposal needs.
                    customerGroup_leave();

                    Game.Tutorial_validateStep(8);
                }
            }
            break;
        }

        // update group emotionat effect
        ASpriteInstance asi = _instance[0];
        // Instance 0 shows a one-shot emotion: it advances until its animation ends and is then
        // hidden.
        if (asi._enabled)
        {
            // set inactive if animation ended
            if (asi._animEnded)
            {
                asi._enabled = false;
            }
            else
            {
                asi.updateSpriteAnim(nDelta);
            }
        }

        // update heart visibility
        asi = _instance[1]; //CUSTOMER_HEART_INSTANCE

        // When the player is not seating, the non-looping seat-preview hearts 4, 5 and 6 are
        // hidden; looping hearts stay.
        if (asi._enabled && (_PlayerActionType != 0))
        {
            // hide seating preview hearts once not seating anymore
            if (asi._nCrtAnim == 4 || asi._nCrtAnim == 6 || asi._nCrtAnim == 5)
            {
                asi._animEnded = true;
                asi._enabled = false;
            }
        }
        else if ((_PlayerActionType == 0
                  /*ACTION_SEAT*/) &&
                 (Game._Board_customerGroupToSeatLineIndex >= 0))
        {
            // if we are seating this specified group
            if (_state == 2
                /*CUSTOMER_WAITING_TO_ENTER*/)
            {
                customerGroup_setHeartAnim(
                        Game._Board_seatingHappinessModifier[4], false);
            }
            else
            {
                // Groups already at the targeted table preview the heart for their own seat; the
                // do-while ends at 4 when the group isn't found, the slot used for the group being
                // seated.
                if (nActionId == _PlayerActionTargetId)
                {
                    // return the highlighted seat
                    int[] nAD = Game._Board_actionData[nActionId];

                    int nSeatId = 0;
                    do
                    {
                        if (nAD[17 + nSeatId] == _data[0])
                        {
                            break;
                        }
                        nSeatId++;
                    } while (nSeatId < 4 /*MAX_CUSTOMERS*/);

                    customerGroup_setHeartAnim(Game._Board_seatingHappinessModifier[nSeatId], false);
                }
                else
                {
                    // this customer group is not in target area
                    asi._animEnded = true;
                    asi._enabled = false;
                }
            }

            if (asi._enabled)
            {
                Game.Tutorial_triggerHint(1 /*TUTORIAL_HINT_CLICK_CUST*/);
            }
        }

        // update anim
        if (asi._enabled)
        {
            // update anim
            asi.updateSpriteAnim(nDelta);
            // set inactive if animation ended
            if (asi._animEnded)
            {
                asi._enabled = false;
            }
        }
    }

    //##############################################################################################################

    final int customerGroup_getPosX()
    {
        // Groups in line report their first member's absolute x; others report the integer mean
        // over all members.
        int nX = 0;

        int nStartCustomerID = _data[7];
        int nGroupTypeID = _data[3];
        int[] nGTD = Game._Board_customerGroupTypeData[nGroupTypeID];
        int nGC = nGTD[2];
        ASpriteInstance asi;

        asi = Game._Board_customer[nStartCustomerID]._instance[0];
        nX = asi.getAbsolutePosX();

        // if not in line
        if ((_state != 2) &&
            (_state != 1))
        {
            for (int i = 1; i < nGC; i++)
            {
                asi = Game._Board_customer[nStartCustomerID + i]._instance[0];
                nX += asi.getAbsolutePosX();
            }
            nX /= nGC;
        }
        return nX;
    }

    //##############################################################################################################

    final int customerGroup_getPosY()
    {
        // Same rule as customerGroup_getPosX, for y.
        int nY = 0;

        int nStartCustomerID = _data[7];
        int nGroupTypeID = _data[3];
        int[] nGTD = Game._Board_customerGroupTypeData[nGroupTypeID];
        int nGC = nGTD[2];
        ASpriteInstance asi;

        asi = Game._Board_customer[nStartCustomerID]._instance[0];
        nY = asi.getAbsolutePosY();

        // if not in line
        if ((_state != 2) &&
            (_state != 1))
        {
            for (int i = 1; i < nGC; i++)
            {
                asi = Game._Board_customer[nStartCustomerID + i]._instance[0];
                nY += asi.getAbsolutePosY();
            }
            nY /= nGC;
        }
        return nY;
    }

    //##############################################################################################################
    //##############################################################################################################
    //##############################################################################################################

    // Collection point
//##############################################################################################################

    final void collectionPoint_update(int nDelta)
    {
        // Entries 10..19 queue order types, -1 when free, and entries 0..9 their glass counts,
        // oldest first; the sprite shows and animates while slot 10 holds an order.
        if (_data[10 /*CPD_ORDER0*/] >= 0)
        {
            _instance[0]._enabled = true;
            // update anim
            _instance[0].updateSpriteAnim(nDelta);
        }
        else
        {
            _instance[0]._enabled = false;
        }
    }

    //##############################################################################################################

    private void collectionPoint_addOrder(int nOrderType, int nGrlassCount)
    {
        // Appends at the first free slot; with all 10 slots taken the call returns without
        // storing.
        int i = 0;
        for (i = 0; i < 10 /*CP_MAX_ORDERS*/; i++)
        {
            if (_data[10 /*CPD_ORDER0*/ + i] < 0)
            {
                break;
            }
        }

        if (i >= (10 /*CP_MAX_ORDERS*/))
        {
            return;
        }

        _data[10 /*CPD_ORDER0*/ + i] = nOrderType;
        _data[0 /*CPD_GLASS_COUNT0*/ + i] = nGrlassCount;

        collectionPoint_updateTrayFrame();
    }

    //##############################################################################################################

    private void collectionPoint_removeFirstOrder()
    {
        // Shifts both lists one slot toward the front and sets the last order slot (19) to -1.
        for (int i = 0; i < ((10 /*CP_MAX_ORDERS*/ - 1)); i++)
        {
            _data[10 /*CPD_ORDER0*/ + i] = _data[10 /*CPD_ORDER0*/ + i + 1];
            _data[0 /*CPD_GLASS_COUNT0*/ + i] = _data[0 /*CPD_GLASS_COUNT0*/ + i + 1];
        }
        _data[19 /*CPD_ORDER0 + CP_MAX_ORDERS - 1*/] = -1;
        _data[19 /*CPD_ORDER0 + CP_MAX_ORDERS - 1*/] = -1;

        collectionPoint_updateTrayFrame();
    }

    //##############################################################################################################

    final boolean collectionPoint_hasOrder()
    {
        // The queue is packed from slot 0, so a free first slot means an empty queue.
        return _data[10 /*CPD_ORDER0*/] != (-1);
    }

    //##############################################################################################################

    private int collectionPoint_getDrawOrder()
    {
        if (collectionPoint_hasOrder())
        {
            return _instance[0].getAbsolutePosY() + Game._Board_scrollingScreenY;
        }
        // don't draw
        return -1;
    }

    //##############################################################################################################

    private void collectionPoint_draw(Graphics g)
    {
        int[] nRect;
        ASpriteInstance asi = _instance[0];

        nRect = asi.getRect();

        // Off-screen points post edge arrow 5 (right) or 4 (left) at the sprite's position and are
        // not painted.
        if (nRect[0] > 240)
        {
            // right
            Game.Interface_actionNotifierAdd(5, asi._posX, asi._posY);
            return;
        }
        if (nRect[2] < 0)
        {
            // left
            Game.Interface_actionNotifierAdd(4, asi._posX, asi._posY);
            return;
        }

        asi.paintSprite(g);
    }

    //##############################################################################################################

    final void collectionPoint_updateTrayFrame()
    {
        // Rebuilds, through updateBeerFrame in sprite 27, the frame index of the point's current
        // animation: orders are laid out from module 1, one module per glass, stopping at the
        // first order that would pass 4 glasses. Example: counts 2, 1, 2 use modules 1-2 and 3 and
        // stop at the third (3 + 2 = 5). With no orders the module count becomes 1.
        ASpriteInstance asi = _instance[0];

        // get frame to recount
        int nFrame = asi._sprite.getAnimFrame(asi._nCrtAnim, 0);

        int nOrderBegin = 0;
        int nOrderEnd = 0;

        if (collectionPoint_hasOrder())
        {
            // get beer ensamble
            int nBeerFrame = 0;
            int i = 0;
            while ((i < ((10 /*CP_MAX_ORDERS*/))) &&
                   _data[10 /*CPD_ORDER0*/ + i] >= 0)
            {
                nBeerFrame = nOrderBegin + _data[0 /*CPD_GLASS_COUNT0*/ + i];

                if (nBeerFrame > 4 /*MAX_TRAY_GLASSES*/)
                {
                    break;
                }
                nBeerFrame = Game._Board_orderTypeData[_data[10 /*CPD_ORDER0*/ + i]][8 /*OTD_BEER_FRAME*/];

                updateBeerFrame(nFrame, nBeerFrame, nOrderBegin + 1, _data[0 /*CPD_GLASS_COUNT0*/ + i]);

                nOrderBegin += _data[0 /*CPD_GLASS_COUNT0*/ + i];
                i++;
            }
        }
        else
        {
            updateBeerFrame(nFrame, nOrderEnd, nOrderBegin + 1, 0);
        }
    }

    //##############################################################################################################
    //##############################################################################################################
    //##############################################################################################################

    // Disposal tray
//##############################################################################################################

    private void disposalTray_reset(int nNewType)
    {
        // update glass cleaner timer
        Game._Board_countGlasses += disposalTray_getGlassCount();

        // Before clearing, the glasses held are returned to Game._Board_countGlasses, the pool the
        // barmaid draws from. Layout: entry 0 order count, 1 carry type (0 hides the tray), 2..5
        // orders, 6..9 glass counts, 10 clear timer.
        _data[1 /*DTD_TRAY_TYPE*/] = nNewType;
        _data[0 /*DTD_ORDER_COUNT*/] = 0;

        // reset timer
        _data[10 /*DTD_TIMER*/] = 0;
    }

    //##############################################################################################################

    private void disposalTray_add(int nOrder, int nGrlassCount)
    {
        // Appends at the current count and restarts the 2f clear timer, so the tray clears 2f
        // after the last entry was added.
        int nCount = _data[0 /*DTD_ORDER_COUNT*/];
        _data[2 /*DTD_TRAY_ORDER(0)*/ + nCount] = nOrder;
        _data[6 /*DTD_TRAY_GLASSES(0)*/ + nCount] = nGrlassCount;

        _data[0 /*DTD_ORDER_COUNT*/] = nCount + 1;

        _data[10 /*DTD_TIMER*/] = 0x2000 /*2f*/;
    }

    //##############################################################################################################

    private int disposalTray_getGlassCount()
    {
        // get glass
        int nGC = 0;

        // Sum of the glass counts of the stored entries, the amount a reset returns to the pool.
        int nOC = _data[0 /*DTD_ORDER_COUNT*/];
        int i = 0;
        while (i < nOC)
        {
            // get order and glass count
            int n1 = _data[6 /*DTD_TRAY_GLASSES(0)*/ + i];

            nGC += n1;
            i++;
        }
        return nGC;
    }

    //##############################################################################################################

    final void disposalTray_clear()
    {
        // Empties the tray, returning its glasses to the pool, and redraws its frame.
        disposalTray_reset(0);
        disposalTray_updateTrayFrame();
    }

    //##############################################################################################################

    final void disposalTray_update(int nDelta)
    {
        // When the clear timer runs out the tray is cleared, returning its glasses; a recovered
        // tray has timer 0 and is never cleared this way.
        if (_data[10 /*DTD_TIMER*/] > 0)
        {
            _data[10 /*DTD_TIMER*/] -= nDelta;

            // clear on timer done
            if (_data[10 /*DTD_TIMER*/] <= 0)
            {
                disposalTray_clear();
            }
        }

        if (_data[1 /*DTD_TRAY_TYPE*/] == 0)
        {
            // tray is not visible
            _instance[0]._enabled = false;
            return;
        }

        _instance[0]._enabled = true;

        // update anim
        _instance[0].updateSpriteAnim(nDelta);
    }

    //##############################################################################################################

    private int disposalTray_getDrawOrder()
    {
        // Hidden while the tray type is 0, the same test disposalTray_update uses to disable the
        // sprite.
        if (_data[1 /*DTD_TRAY_TYPE*/] != 0)
        {
            return _instance[0].getAbsolutePosY() + Game._Board_scrollingScreenY;
        }
        // don't draw
        return -1;
    }

    //##############################################################################################################

    private void disposalTray_draw(Graphics g)
    {
        _instance[0].paintSprite(g);
    }

    //##############################################################################################################

    final void disposalTray_updateTrayFrame()
    {
        // Same packing as the player tray but into the instance's current frame, from module 0:
        // empties trays (type 2) show empty-glass frames, others beer frames; with no entries the
        // module count becomes 0.
        int nOC = _data[0 /*DTD_ORDER_COUNT*/];

        int i = 0;
        boolean bEmptyType = (_data[1 /*DTD_TRAY_TYPE*/] == 2 /*CARRY_DISP*/);

        // get frame to recount
        ASpriteInstance asi = _instance[0];

        int nFrame = asi._sprite.getAnimFrame(asi._nCrtAnim, 0);

        int nOrderBegin = 0;
        int nBeerFrame = 0;

        // if non available
        if (nOC == 0)
        {
            // update disposal tray frame
            updateBeerFrame(nFrame, 0, 0, 0);
            return;
        }
        else
        {
            while (i < nOC)
            {
                // get order and glass count
                int last = _data[6 /*DTD_TRAY_GLASSES(0)*/ + i];

                nBeerFrame = _data[2 /*DTD_TRAY_ORDER(0)*/ + i];
                // get beer frame
                nBeerFrame = bEmptyType ?
                             Game._Board_orderTypeData[nBeerFrame][9 /*OTD_EMPTY_FRAME*/] :
                             Game._Board_orderTypeData[nBeerFrame][8 /*OTD_BEER_FRAME*/];

                // update disposal tray frame
                updateBeerFrame(nFrame, nBeerFrame, nOrderBegin, last);

                nOrderBegin += last;
                i++;
            }
        }
    }

    //##############################################################################################################
    //##############################################################################################################
    //##############################################################################################################

    // Barmaid implementation
//##############################################################################################################

    final void barmaid_update(int nDelta)
    {
        // Works through a 5-slot ring of orders: entry 2 is the read position, entry 3 the write
        // position, entries 4..8 order types, 9..13 glass counts and 14..18 remaining times. The
        // front order waits until Game._Board_countGlasses holds its glass count, then runs its
        // timer; when done, the glasses leave the pool, the order moves to the collection point
        // named by entry 0 and the read position advances.
        int nAnim = 0, nType = -1;

        int nPOS = _data[2];
        int nCountLast = _data[3];

        if (nPOS != nCountLast)
        {
            if (Game._Board_countGlasses >= _data[9 /*BD_ORDER_GLAS_COUNT(0)*/ + nPOS])
            {
                // get time
                _data[14 /*BD_ORDER_TIMER(0)*/ + nPOS] -= nDelta;
                // check if bar is ready for order
                if (_data[14 /*BD_ORDER_TIMER(0)*/ + nPOS] <= 0)
                {
                    Game._Board_countGlasses -= _data[9 /*BD_ORDER_GLAS_COUNT(0)*/ + nPOS];

                    // add order from collection point
                    Game._Board_collectionPoint[_data[0]]
                            .collectionPoint_addOrder(_data[4 /*BD_ORDER(0)*/ + nPOS],
                                                       _data[9 /*BD_ORDER_GLAS_COUNT(0)*/ + nPOS]);

                    _data[4 /*BD_ORDER(0)*/ + nPOS] = -1;
                    _data[9 /*BD_ORDER_GLAS_COUNT(0)*/ + nPOS] = 0;

                    // stream
                    nPOS = (nPOS + 1) % ((5 /*MAX_BARMAID_ORDERS*/));
                    _data[2] = nPOS;

                    // validate tutorial
                    Game.Tutorial_validateStep(5);
                }

                // update anim
                if (nCountLast != nPOS)
                {
                    // State 2 (preparing) while orders remain, 0 once the ring is empty.
                    _state = 2;
                }
                else
                {
                    _state = 0;
                }
            }
            else
            {
                // State 1 means too few glasses in the pool; text 393 is shown once on entering
                // it.
                if (_state != 1)
                {
                    // not enough space
                    _state = 1;
                    // show info
                    Game.Interface_setTextBubble(393, _instance[0]);
                }
            }
        }
        else
        {
            _state = 0;
        }

        switch (_state)
        {
            case 0:
                // idle
            case 1:
            {
                // no space on collection point
                int nTime = _data[1];
                nTime -= nDelta;
                if (nTime <= 0)
                {
                    nAnim = 2 /*BM_WIPE_ANIM*/;
                    nType = 1;
                    nTime = Game.Math_random(0xA000 /*10f*/,
                                              0x14000 /*20f*/);
                }
                _data[1] = nTime;
            }
            break;

            case 2:
                // prepare order
            {
                // update time
                nAnim = Game._Board_orderTypeData[_data[4 /*BD_ORDER(0)*/ + nPOS]][10 /*OTD_BARMAID_ANIM*/];
            }
            break;
        }

        // update anim
        ASpriteInstance asi = _instance[0];
        if ((asi._animEnded) || (asi._nCrtAnim != nAnim))
        {
            // While preparing, every animation frame gets Game._Board_orderPreparationTime divided
            // by the summed frame times; a preparation time of 0x3000 over frames totalling 6
            // gives 0x800 per frame. Other animations use 0x147.
            int nTime = 0x147;
            if (_state == 2)
            {
                // calculate uniform time
                int nFrames = asi._sprite.getAFrames(nAnim);
                int nLen = 0;
                for (int i = 0; i < nFrames; i++)
                {
                    nLen += asi._sprite.getAFrameTime(nAnim, i);
                }
                if (nLen > 0)
                {
                    nTime = Game._Board_orderPreparationTime / nLen;
                }
            }

            asi.setSpriteAnim(nAnim, nType, nTime);
        }
        else
        {
            int nOldFrame = asi._nCrtAFrame;
            asi.updateSpriteAnim(nDelta);

            // play sound on frame 3
            if ((nAnim == 1) &&
                (nOldFrame < asi._nCrtAFrame) && (nOldFrame < 3) &&
                (asi._nCrtAFrame >= 3))
            {
                // Sound 15 plays once, as animation 1 steps from before frame 3 to frame 3 or
                // later.
                Game.Sound_play$4868d312(15, 0);
            }
        }
    }

    //##############################################################################################################

    private void barmaid_addOrder(int nOrder, int nGrlassCount)
    {
        // add order to last item
        int nPOS = _data[3];
        // add order
        _data[4 /*BD_ORDER(0)*/ + nPOS] = nOrder;
        // Writes at the write position with a timer of glasses times the preparation time, then
        // advances it modulo 5; 2 glasses with a preparation time of 0x3000 give 0x6000.
        _data[9 /*BD_ORDER_GLAS_COUNT(0)*/ + nPOS] = nGrlassCount;
        _data[14 /*BD_ORDER_TIMER(0)*/ + nPOS] = nGrlassCount * Game._Board_orderPreparationTime;

        // stream pointer
        _data[3] = (nPOS + 1) % ((5 /*MAX_BARMAID_ORDERS*/));
    }

    //##############################################################################################################

    private int barmaid_getDrawOrder()
    {
        return _instance[0].getAbsolutePosY() + Game._Board_scrollingScreenY;
    }

    //##############################################################################################################

    private void barmaid_draw(Graphics g)
    {
        int TRAY_ORDER_DX = (0 - 18);
        int TRAY_ORDER_DY = (56 - Game._Board_scrollingScreenY);

        // paint barmaid
        ASpriteInstance asi = _instance[0];
        asi.paintSprite(g);

        // draw how many beers are ordered
        int nOrderCount = _data[3] - _data[2];
        // Pending orders = write - read modulo 5; read 3 and write 1 give 1 - 3 + 5 = 3.
        if (nOrderCount < 0)
        {
            nOrderCount += 5;
        }


        if (nOrderCount > 0)
        {
            // draw order tray frame
            int[] nRect = _instance[0].getRect();
            int nX = nRect[0];

            // The count selects the frame of interface animation 24, drawn 18 pixels left of the
            // barmaid's rectangle at y 56 minus the screen scroll.
            Game._SpriteLib[28 /*ID_INTERFACE_SPRITE*/]
                    .paintAFrame(g, 24, nOrderCount,
                                 nX + TRAY_ORDER_DX, TRAY_ORDER_DY, 0);
        }
    }

    //##############################################################################################################
    //##############################################################################################################
    //##############################################################################################################

    // Drink
//##############################################################################################################

    private int drink_getDrawOrder()
    {
        // Only active drinks (entry 1 = 1) are drawn; their order adds the table's z offset for
        // slot entry 3 (table entry 13 + slot, table id in entry 2) to sprite y and scroll, as
        // customer_getDrawOrder does for the customer holding it.
        if (_data[1] == 1)
        {
            int nDY = Game._Board_actionData[_data[2]][13  /*HA_DRINK_Z_ORDER(0)*/ + _data[3]]
                      + _instance[0]._posY;
            return nDY + Game._Board_scrollingScreenY;
        }
        // don't draw
        return -1;
    }

    //##############################################################################################################

    final void drink_update(int nDelta)
    {
        // if active drink
        if (_data[1] == 1)
        {
            int nStart;
            ASpriteInstance asi = _instance[0];

            // get order type
            int[] nOrder = Game._Board_orderTypeData[_data[4]];

            // set action
            nStart = 0;

            int nAnim = 0;
            // Entry 0 equal to 0 picks order-type animation 3, any other value 7, the same entries
            // customer_updateAnim gives the held drink for directions 0 and 1.
            nAnim = (_data[0] == nStart) ?
                    nOrder[3] :
                    nOrder[7];

            if (asi._nCrtAnim != nAnim)
            {
                // update anim
                asi.setSpriteAnim(nAnim, -1);
            }
            else
            {
                // update anim
                asi.updateSpriteAnim(nDelta);
            }
        }
    }

    //##############################################################################################################

    private void drink_draw(Graphics g)
    {
        _instance[0].paintSprite(g);
    }

    //##############################################################################################################
    //##############################################################################################################
    //##############################################################################################################

    // Overdraw
//##############################################################################################################

    private void overdraw_draw(Graphics g)
    {
        // draw frame
        Game._SpriteLib[_data[7]].paintFrame(g, _data[8],
                                             _data[4] - Game._Board_scrollingScreenX,
                                             _data[5] - Game._Board_scrollingScreenY,
                                             0);
    }

    //##############################################################################################################

    private int overdraw_getDrawOrder()
    {
        // Overdraw pieces paint frame entry 8 of sprite entry 7 at world position entries 4, 5;
        // they sort by world y (entry 5) plus offset entry 6, the same scale as the other kinds'
        // screen y plus scroll.
        return _data[5] + _data[6];
    }

    //##############################################################################################################

    final boolean overdraw_test(int nMaxPOZ, int[] nRect)
    {
        int nOX, nOY, nOW, nOH;
        // Returns true when this piece sorts after nMaxPOZ and its box from (entries 2, 3) to
        // (entries 0, 1), moved to screen space, lies strictly inside nRect {x1, y1, x2, y2}.
        nOX = _data[2] - Game._Board_scrollingScreenX;
        nOY = _data[3] - Game._Board_scrollingScreenY;
        // get rect
        nOW = _data[0] - Game._Board_scrollingScreenX;
        nOH = _data[1] - Game._Board_scrollingScreenY;

        if ((_data[5] + _data[6]) > nMaxPOZ)
        {
            // parse on X &Y alignment
            if ((nOX > nRect[0]) && (nOW < nRect[2]) &&
                (nOY > nRect[1]) && (nOH < nRect[3]))
            {
                return true;
            }
        }

        return false;
    }

    //##############################################################################################################
    //##############################################################################################################
    //##############################################################################################################

    // Glass cleaner
//##############################################################################################################

    private boolean glassCleaner_canCleanGlass()
    {
        // Walks table hotspots (type 0) in index order through Game.Board_findActionIndex until
        // one has an empty glass, storing it in entry 2; false once the search returns -1.
        boolean bCanClean = false;
        int nAction = -1;

        // check if there is some empty glass
        do
        {
            nAction = Game.Board_findActionIndex(0, nAction + 1);
            if (nAction == -1)
            {
                break;
            }

            // check if there is something to clean
            int nDrinks = Game._Board_actionData[nAction][0];
            int i = 0;
            while (i < nDrinks)
            {
                //check if there is an empty glass
                if (Game._Board_actionData[nAction][21 + i] == 1)
                {
                    _data[2] = nAction;
                    bCanClean = true;
                    break;
                }
                i++;
            }
        } while (!bCanClean);

        return bCanClean;
    }

    //##############################################################################################################

    final void glassCleaner_update(int nDelta)
    {
        // Cycles through states 1 idle, 2 appearing, 4 cleaning and 3 leaving; entry 0 is the
        // countdown, entry 1 the idle period and entry 2 the target table.
        ASpriteInstance asi = _instance[0];

        if (_state == 1)
        {
            // idle
            if (Game._Board_endGameTimer > 0)
            {
                // Idle time stops while Game._Board_endGameTimer is positive.
                return ;
            }

            int nTime = _data[0];
            nTime = nTime - (nDelta);

            // check for disposal tray
            if (nTime < 0)
            {
                if (glassCleaner_canCleanGlass())
                {
                    _state = 2;
                    asi._enabled = true;
                    asi.setSpriteAnim(0 /*GCA_SHOW*/, 1);
                }
                else
                {
                    // With nothing to clean the countdown is extended by one period, keeping the
                    // overshoot.
                    nTime += _data[1];
                }
            }

            _data[0] = nTime;
        }
        else if (_state == 2)
        {
            // show
            asi.updateSpriteAnim(nDelta);
            if (asi._animEnded)
            {
                // Cleaning lasts 1f once the appear animation ends.
                _data[0] = 0x1000 /*1f*/;
                _state = 4;
                asi.setSpriteAnim(2 /*GCA_CLEAN*/,
                                   -1);
            }
        }
        else if (_state == 3)
        {
            // hide
            asi.updateSpriteAnim(nDelta);
            if (asi._animEnded)
            {
                _state = 1;
                _data[0] = _data[1];
                asi._enabled = false;
            }
        }
        else if (_state == 4)
        {
            // cleaning
            asi.updateSpriteAnim(nDelta);
            int nTime = _data[0];
            nTime -= nDelta;
            if (nTime <= 0)
            {
                // clear glasses
                int nAction = _data[2];

                // Every empty glass on the table is removed, its drink deactivated and one glass
                // per empty returned to Game._Board_countGlasses.
                int[] nAD = Game._Board_actionData[nAction];

                int nDrinks = nAD[0];
                int nOffset = nAD[30];

                int i = 0;
                while (i < nDrinks)
                {
                    //check if there is an empty glass
                    if (nAD[21 + i] == 1)
                    {
                        // erase glass
                        nAD[21 + i] = 0;
                        ASpriteInstance bott = Game._Board_drink[nOffset + i]._instance[0];
                        bott._enabled = false;
                        // reset drink state
                        Game._Board_drink[nOffset + i]._data[1] = 0;
                        // interface count
                        Game._Board_countGlasses++;
                    }
                    i++;
                }

                // hide sprite
                asi.setSpriteAnim(1 /*GCA_HIDE*/,
                                   1);
                _state = 3;
            }
            else
            {
                _data[0] = nTime;
            }
        }

        // update position
        if (asi._enabled)
        {
            // While visible the sprite is centred on the table's interaction frame (sprite entry
            // 27, frame entry 28 at entries 25, 26), converted to screen space with the +42 y
            // offset.
            int[] nAD = Game._Board_actionData[_data[2]];
            int nOfsX, nOfsY;
            nOfsX = nAD[25 /*HA_INT_X*/];
            nOfsY = nAD[26 /*HA_INT_Y*/];

            // update location from anchor
            Game._SpriteLib[nAD[27 /*HA_INT_SPRITE*/]]
                    .getFrameRect(Game._TempBuffer, nAD[28 /*HA_INT_FRAME*/],
                                  nOfsX, nOfsY, 0);
            // set by center
            asi._posX = Game._TempBuffer[0] + ((Game._TempBuffer[2] - Game._TempBuffer[0]) >> 1) - Game._Board_scrollingScreenX + 0;
            asi._posY = Game._TempBuffer[1] + ((Game._TempBuffer[3] - Game._TempBuffer[1]) >> 1) - Game._Board_scrollingScreenY + 42;
        }
    }

    //##############################################################################################################

    private int glassCleaner_getDrawOrder()
    {
        ASpriteInstance asi = _instance[0];

        // Drawn only while the target table lies in the player's scrolling frame.
        if (asi._enabled &&
            (Game.Board_getActionScrollingFrame(_data[2])
             == Game._Board_playerScrollingFrame))
        {
            return asi.getAbsolutePosY() + Game._Board_scrollingScreenY;
        }
        return -1;
    }

    //##############################################################################################################

    private void glassCleaner_draw(Graphics g)
    {
        _instance[0].paintSprite(g);
    }

    //##############################################################################################################
    //##############################################################################################################
    //##############################################################################################################

    // Animation
//##############################################################################################################

    final void animation_update(int nDelta)
    {
        // Loops animation entry 3 with parameter entry 5, pausing entry 6 time between runs; entry
        // 7 is the pause countdown, during which the animation doesn't advance.
        int nTime = _data[7];
        if (nTime > 0)
        {
            _data[7] = nTime - nDelta;
            return;
        }

        ASpriteInstance asi = _instance[0];

        if (asi._animEnded)
        {
            _data[7] = _data[6];
            asi.setSpriteAnim(_data[3],
                               _data[5]);
        }
        else
        {
            asi.updateSpriteAnim(nDelta);
        }
    }

    //##############################################################################################################

    private int animation_getDrawOrder()
    {
        // Entry 2 shifts the sort position away from the sprite's own y.
        return _instance[0].getAbsolutePosY() + _data[2] + Game._Board_scrollingScreenY;
    }

    //##############################################################################################################

    private void animation_draw(Graphics g)
    {
        ASpriteInstance asi = _instance[0];

        // Entry 8 equal to 1 adds a shadow under the sprite.
        if (_data[8] == 1)
        {
            // draw shadow
            Game._SpriteLib[70 /*ID_SHADOW_SPRITE*/].paintFrame(g, 0,
                                                         asi.getAbsolutePosX(),
                                                         asi.getAbsolutePosY(),
                                                         0);
        }
        asi.paintSprite(g);
    }

    //##############################################################################################################
    //##############################################################################################################
    //##############################################################################################################

    // Darts player
//##############################################################################################################

    final void dartsPlayer_update(int nDelta)
    {
        // update timer
        int nTimer = _data[0];
        // States: 0 plays entry 2 until its countdown passes 0, 1 opens a 1f window, 2 plays the
        // reaction for 2f, 3 plays the angry animation to its end; 2 and 3 return to 0 with 6f.
        nTimer -= nDelta;

        switch (_state)
        {
            case 0:
                // normal
                if (nTimer < 0)
                {
                    // start side action after delay
                    _state = 1;

                    nTimer = 0x1000 /*1f*/;
                }
                break;

            case 1:
                // wait for player to come near
            {
                // check if the darts player is disturbed by the player
                int[] nAD = Game._Board_actionDimensions[_data[6]];

                // Being inside the action rectangle of entry 6 during the window leads to state 2
                // with overlay animation 8 and raises Game._Game_eddieCountDisturbed up to 5;
                // staying away lets the window expire into state 3.
                if (Game._Board_player.player_isInRectangle(nAD[0], nAD[1], nAD[2], nAD[3]))
                {
                    // update counter
                    if (Game._Game_eddieCountDisturbed < 5)
                    {
                        Game._Game_eddieCountDisturbed++;
                    }
                    _state = 2;
                    nTimer = 0x2000 /*2f*/;
                    _instance[1].setSpriteAnim(8, 1);
                }
                else
                {
                    // if timer has expired
                    if (nTimer < 0)
                    {
                        _state = 3;
                        nTimer = 0;
                    }
                }
            }
            break;

            case 2:
                // side action
                if (nTimer < 0)
                {
                    // return to normal state
                    _state = 0;
                    // set timer for normal state
                    nTimer = 0x6000 /*6f*/;
                }
                break;

            case 3:
                // angry action
                if (_instance[0]._animEnded)
                {
                    // return to normal state
                    _state = 0;
                    // set timer for normal state
                    nTimer = 0x6000 /*6f*/;
                }
                else
                {
                    // The countdown is pinned at 0 until the angry animation ends.
                    nTimer = 0;
                }
                break;
        }

        // save timer
        _data[0] = nTimer;
        dartsPlayer_updateAnim(nDelta);
    }

    //##############################################################################################################

    private void dartsPlayer_updateAnim(int nDelta)
    {
        // Entries 2..5 hold the animations of states 0..3; only the angry one gets parameter 1.
        // Overlay instance 1 advances, and is painted, only until its animation ends.
        int nAnim = -1;
        int nAnimSpeed = -1;

        ASpriteInstance asi = _instance[0];
        // set animatioan correct anim
        switch (_state)
        {
            case 0:
                nAnim = _data[2];
                break;

            case 1:
                nAnim = _data[3];
                break;

            case 2:
                nAnim = _data[4];
                break;

            case 3:
                nAnimSpeed = 1;
                nAnim = _data[5];
                break;
        }

        if ((nAnim >= 0) &&
            (asi._nCrtAnim != nAnim))
        {
            asi.setSpriteAnim(nAnim, nAnimSpeed);
        }
        else
        {
            asi.updateSpriteAnim(nDelta);
        }

        // update overlay anim
        asi = _instance[1];
        if (!asi._animEnded)
        {
            asi.updateSpriteAnim(nDelta);
        }
    }

    //##############################################################################################################

    private int dartsPlayer_getDrawOrder()
    {
        return _instance[0].getAbsolutePosY() + Game._Board_scrollingScreenY;
    }

    //##############################################################################################################

    private void dartsPlayer_draw(Graphics g)
    {
        // draw shadow
        ASpriteInstance asi = _instance[0];
        Game._SpriteLib[70 /*ID_SHADOW_SPRITE*/].paintFrame(g, 0,
                                                     asi.getAbsolutePosX(),
                                                     asi.getAbsolutePosY(),
                                                     0);
        asi.paintSprite(g);

        asi = _instance[1];
        if (!asi._animEnded)
        {
            asi.paintSprite(g);
        }
    }

    //##############################################################################################################
    //##############################################################################################################
    //##############################################################################################################

    // Musician
//##############################################################################################################

    final void musician_setPlaying()
    {
        // invalidate mic instance
        _instance[1]._enabled = false;

        // set player anim
        _instance[0].setSpriteAnim(_data[2], -1);

        // set play time
        _data[4] = Game.Math_random(0x28000 /*40f*/, 0x32000 /*50f*/);

        // Sets state 0 with a 40f..50f countdown, animation entry 2 and the microphone hidden;
        // player_update calls this when the player takes the music.
        _state = 0;
    }

    //##############################################################################################################

    final void musician_update(int nDelta)
    {
        // get timer
        int nTime = _data[4];
        // In state 0 the countdown runs; on expiry state 1 shows the microphone and plays
        // animation entry 1 for 10f, after which musician_setPlaying returns to state 0. Only
        // state 1 lets the player take the music.
        nTime -= nDelta;

        switch (_state)
        {
            case 0:
                // pause
            {
                // check if timer is out
                if (nTime <= 0)
                {
                    _state = 1;
                    // show mic
                    _instance[1]._enabled = true;

                    // set play anim
                    _instance[0].setSpriteAnim(_data[1], -1);

                    // save music play timer
                    nTime = 0xA000 /*10f*/;
                }
                _data[4] = nTime;
            }
            break;
            case 1:
                // play
            {
                // get timer
                _data[4] -= nDelta;

                // check if end of song
                if (_data[4] <= 0)
                {
                    // return to default state
                    musician_setPlaying();
                }
            }
            break;
        }

        // song anim
        _instance[1].updateSpriteAnim(nDelta);

        // play anim
        _instance[0].updateSpriteAnim(nDelta);
    }

    //##############################################################################################################

    private int musician_getDrawOrder()
    {
        return _instance[0].getAbsolutePosY() + Game._Board_scrollingScreenY;
    }

    //##############################################################################################################

    private void musician_draw(Graphics g)
    {
        ASpriteInstance asi = _instance[0];

        if (_data[7] == 1)
        {
            // draw shadow
            Game._SpriteLib[70 /*ID_SHADOW_SPRITE*/].paintFrame(g, 0,
                                                         asi.getAbsolutePosX(),
                                                         asi.getAbsolutePosY(),
                                                         0);
        }
        asi.paintSprite(g);

        // The microphone is left out while _PlayerActionTargetId equals entry 3.
        if (_instance[1]._enabled && (_PlayerActionTargetId != _data[3]))
        {
            _instance[1].paintSprite(g);
        }
    }

//##############################################################################################################

// members

    int _x, _y;
    /**
     * Per-kind integer state whose layout depends on _type, as described at each kind's methods.
     */
    int[] _data;
    /**
     * Per-kind state number, used by customer groups, barmaids, the glass cleaner, the darts
     * player and the musician.
     */
    int _state;
    // type of entity
    int _type;
    /**
     * Sprite instances with per-kind roles; for the player 0 is the body, 1 the tray and 2 the
     * complimentary item.
     */
    ASpriteInstance[] _instance;
    /**
     * Player facing as a fixed-point vector with 4096 as 1; diagonal keys use nDiag on each axis.
     */
    static int _PlayerDirectionX, _PlayerDirectionY;
    /**
     * Distance walked in the last movement frame.
     */
    static int _PlayerDelta;
// number of orders player carries
    static int _PlayerTrayCount;
// chain action type
    static int _PlayerActionChainType;
// current action chain step
    static int _PlayerActionChainStep;
    /**
     * Action chosen by player_updateActionId, -1 for none; also read by player_draw,
     * customer_draw, customerGroup_update and customerGroup_updateHappinessValue.
     */
    static int _PlayerActionType;
// pointer to customer in hotspot, if no customer present will point to -1
    static int _PlayerActionCustomerGroupId;
// index of your current nearby action point
    static int _PlayerActionTargetId;
    /**
     * Idle countdown, restarted at 6 * 4096 by movement and by action presses.
     */
    static int _PlayerIdleTimer;
    /**
     * Countdown to the next blink.
     */
    static int _PlayerBlinkTimer;
// current facial expression frame
    static int _PlayerFacialExpressionFrame;
// current facial expression timer
    static int _PlayerFacialExpressionTimer;
// collision slide timer
    static int _PlayerCollisionSlideTimer;
    /**
     * Set when the slide timer runs out, allowing a second collision sub-step.
     */
    static boolean _PlayerCollisionSlideEnabled;

    /**
     * Touch walk state: x1, y1 is the target and x2, y2 the player's screen position from the
     * previous frame.
     */
    static int x1, x2, y1, y2;
    /**
     * Touch quadrant flags; a touch sets at most one, and any direction key or action press clears
     * all four.
     */
    static boolean move1, move2, move3, move4;
    /**
     * Scroll column recorded at touch time.
     */
    static int temp;

    static int hotSpotX, hotSpotY;
    /**
     * Frames with wall contact while walking; above 35 the touch walk stops.
     */
    static int collidedTime;

} // end class Entity
