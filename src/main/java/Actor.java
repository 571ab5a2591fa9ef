// A car on the road: the player's, the traffic, the cops and the targets.
//
// Where a car is: a track (a street, a list of road segments), the segment on it and the progress through that
// segment (0..1023), both counted in the car's own direction of travel, the lateral offset from the road's middle and
// the compass direction (0 west, 1 north, 2 east, 3 south). A car that drives a track from its last segment to its
// first is reversed.
final class Actor {
    // the HUD sheet, the marker, the player's car, the car shadow and the other cars
    static Sprite hudSprite;
    static Sprite markerSprite;
    static Sprite playerCarSprite;
    static Sprite shadowSprite;
    static Sprite carSprite;
    // the player car's 11 tables of colour triples
    static byte[][] sharedTables;
    static int[][] coords;
    // per-race timers: [i][0] counts down from [i][1]
    static int[][] timers = new int[3][2];
    static int collisionCount;
    static int lastHit;
    static int overtakes;
    static int bumpCount;
    static int arrowSize;
    static boolean alertActive;
    static boolean selected;
    // the player's gear, an index into its shift points
    static int currentGear;
    // the target cursor, its lock bar and the roadside effect picture (/6 slots 32, 17 and 15); whether a target of
    // kinds 9 and 10 is in the sights this frame
    static Sprite cursorSprite;
    static Sprite barSprite;
    static Sprite effectImage;
    static boolean targetInSights;
    // the sheet of the HUD's side icons
    static Sprite iconSheet;
    // what is left of the nitro burning, in ms
    static int nitroTimer;
    // more of the stage's pictures, as unloadStage names them
    static Sprite itemSprite;
    static Sprite arrowSprite;
    static short[][] shapeData;
    static javax.microedition.lcdui.Image sharedImage;
    // the target is held (targetLocked) or the police target the player (targeting): no new target is chosen
    static boolean targetLocked;
    static boolean targeting;
    // frames before a roadside shooter can hit the player again
    static int hitDelay;
    // the sprite and frame of the roadside object last targeted
    static int lastTargetSprite;
    static int lastTargetFrame;

    // 0 the player, 1 a target or obstacle, 2 traffic, 3 the police car, 6 a marker car
    int slot;
    int track;
    // the link a cut-in put the car on (above 128: track 255 - link, from its far end)
    int rawTrackId;
    int segment;
    int progress;
    int lateral;
    boolean reversed;
    int direction;
    int turn;
    // the junction ahead
    int node;
    int speed;
    boolean active;
    // the kind the draw lists sort by (the slot: 0 the player, 4 and 0 cast a shadow)
    int type;
    // where the car is drawn: x, the top and the bottom of its picture, and its scale (4096 at the camera's distance)
    int screenX;
    int screenY;
    int baseY;
    int scale;
    int height;
    // 3 and more draws speed lines, 4 streaks too
    int effectLevel;
    // the pose the car is drawn in, 3 going straight
    int tilt;
    boolean hasTarget;
    // the race: position (2: ahead of the player), done, the time a hit shows, the engine's state
    int rank;
    boolean done;
    int hitTimer;
    int phase;
    // the car: top speed, acceleration, the speed of each gear (gear 0 reverse), the speeds to shift up at, power and
    // the stats of the record
    int maxSpeed;
    int acceleration;
    int[] gearSpeeds = new int[5];
    int[] shiftPoints;
    int power;
    // the acceleration as the stat bars show it, 0..3000
    int rating;
    short[] stats;
    byte extraCount;
    int hp;
    int weapon;
    int tier;
    int state;
    int alpha;
    int kind;
    int flagsB;
    int layer;
    int timer;
    int priority;
    int index;
    int status;
    // the checkpoint or waypoint reached
    int checkpointsPassed;
    int lap;
    int boost;
    int boostBase;
    int boostMax;
    int abValue;
    int side;
    int stepCount;
    int comboCount;
    int routeIndex;
    int routeMode;
    // the turns to take at the next junctions, 0..3 each
    int[] routeTurns;
    boolean finished;
    boolean moving;
    boolean hidden;
    boolean hidden2;
    boolean hasShield;
    boolean hitFlag;
    boolean dead;
    boolean isBoss;
    boolean looping;
    // a lane is to be chosen when the car starts its next street
    boolean lanePending;
    // the lateral offset of the lane the car keeps to
    int laneOffset;
    // where project() put the car on its street in the street's own direction, and across it
    int trackPos;
    int trackLateral;
    // frames left in which a hit does not hurt again
    int hurtTimer;
    boolean invulnerable;
    // the keys held (GameCanvas.keyCount) that drive the car
    int input;
    // the segment and lateral offset before the last move
    int lastSegment;
    int lastLateral;
    // where the car is heading: track, segment, lateral offset, progress, flags
    int destTrack;
    int destSegment;
    int destLateral;
    int destProgress;
    int destFlags;
    // traffic: the side of the road it last took (mirrorArmed), chasing and dodging the player, its behaviour
    boolean mirrorArmed;
    boolean chasing;
    boolean dodging;
    int behavior;
    // what is left of the shot fired, in ms
    int fireTimer;
    // a speed that throws the car back once, and a hit that stops it
    int knockback;
    boolean stunned;
    // the police car can be targeted
    boolean targetable;
    // the player: chased and seen by the police, and for how long
    boolean pursued;
    boolean spotted;
    int pursuitTimer;

    Actor(int slot) {
        this.slot = slot;
        type = slot;
    }

    // Whether a road of the junction leads into the track from its far end (a link above 128).
    static boolean isLinked(int node, int track) {
        for (int dir = 0; dir < 4; dir++) {
            // A link of 200, for example, names track 54.
            if (GameCanvas.neighbourTable[node][dir] != 255 && GameCanvas.neighbourTable[node][dir] > 128
                    && 254 - GameCanvas.neighbourTable[node][dir] == track) {
                return true;
            }
        }
        return false;
    }

    // How far this car is ahead of the other along the road, in progress units: on the other's street, or on a
    // street of the junction ahead of it, counted from that junction's middle.
    int distanceTo(Actor other) {
        // A place in progress units: segment 3 at progress 512 is 3 * 1024 + 512 = 3584.
        int there = (other.segment << 10) + other.progress;
        if (track == other.track && reversed == other.reversed) {
            return (segment << 10) + progress - there;
        }
        // The shift takes in the whole sum, since + binds tighter than <<. A street of 20 segments
        // and a junction of 4 give (20 + 2) << 10 = 22528, the junction's middle.
        int middle = GameCanvas.segmentCounts[other.track] + GameCanvas.nodeSizes[other.node] / 2 << 10;
        // A car heading for the same junction as the other counts from the far end of its own
        // street. Any other car counts its place from its street's start.
        int here = node == other.node ? (GameCanvas.segmentCounts[track] << 10) - (segment << 10) - progress
                : (segment << 10) + progress;
        return middle - there + here;
    }

    private Sprite picture() {
        return slot == 0 ? playerCarSprite : carSprite;
    }

    // The shadow under the car, where the draw lists put it.
    void drawShadow() {
        if (shadowSprite != null) {
            shadowSprite.draw(GameCanvas.graphics, 0, screenX - shadowSprite.getFrameWidth(0) / 2, baseY - shadowSprite.getFrameHeight(0) / 2, 0);
        }
    }

    // The car's body, in its pose, standing on its base line.
    void drawBody() {
        Sprite body = picture();
        if (body != null) {
            body.draw(GameCanvas.graphics, tilt, screenX - body.getFrameWidth(tilt) / 2, baseY - body.getFrameHeight(tilt), 0);
        }
    }

    // Draws the step of an animation that time has reached, 0 to duration; the last step once time is over.
    static void drawAnimated(Sprite sprite, int anim, int x, int y, int time, int duration) {
        int steps = sprite.getFrameCount(anim);
        // With 8 frames over 400 ms, time 250 shows frame 5. At time 500 the frame would be 10 and
        // is held at 7. duration must not be 0.
        sprite.drawAnimationFrame(GameCanvas.graphics, anim, Math.min(time * steps / duration, steps - 1), x, y, 0);
    }

    // The direction in which the road of a junction leads into a track, or -1.
    static int getFacing(int node, int track) {
        for (int dir = 0; dir < 4; dir++) {
            int link = GameCanvas.neighbourTable[node][dir];
            if (link != 255 && (link > 128 ? 254 - link : link) == track) {
                return dir;
            }
        }
        return -1;
    }

    // Starts a race: the counters of collisions, overtakes and bumps.
    static void resetAll() {
        collisionCount = 0;
        // -1 means no car has been hit yet.
        lastHit = -1;
        overtakes = 0;
        bumpCount = 0;
        alertActive = false;
        selected = false;
    }

    // Puts the car on the road and brings it into play, in one piece.
    void place(int track, int segment, int progress, int lateral, int direction) {
        this.track = track;
        this.segment = segment;
        this.progress = progress;
        this.lateral = lateral;
        // direction is set before findNode, which finds the junction ahead from it.
        setDirection(direction);
        findNode();
        active = true;
        // its health from its record (GameCanvas.loadCar places a car before it reads the record)
        hp = stats == null ? 0 : stats[11];
        dead = false;
    }

    // The junction ahead; the race view is built around the one ahead of the player.
    private void findNode() {
        node = nodeAhead(track, direction);
        if (slot == 0) {
            GameCanvas.junctionAhead = node;
        }
    }

    void setDestination(int track, int segment, int lateral, int progress, int flags) {
        destTrack = track;
        destSegment = segment;
        destLateral = lateral;
        destProgress = progress;
        destFlags = flags;
    }

    // Puts the car on segment of track, in the middle of the road, heading direction.
    void setPosition(int track, int segment, int direction) {
        place(track, segment, 0, 0, direction);
    }

    // Turns the car around on the spot: segment and progress are then counted from the track's other end.
    void reverse() {
        reversed = !reversed;
        // On a street of 20 segments, segment 5 becomes 14. Progress 0 becomes 1024, which the
        // next move carries into the following segment.
        segment = GameCanvas.segmentCounts[track] - 1 - segment;
        progress = 1024 - progress;
        lateral = -lateral;
        direction = (direction + 2) % 4;
        findNode();
    }

    // The junction a car reaches driving track in direction.
    static int nodeAhead(int track, int direction) {
        // Directions 0 and 3 are the ones setDirection marks reversed, so they lead to the track's
        // start junction.
        return direction == 0 || direction == 3 ? GameCanvas.trackStartNodes[track] : GameCanvas.trackEndNodes[track];
    }

    // A drive from segment of track in direction through the next junctions: at each one a road that leaves it,
    // never the one the car came by, taken at random. Returns the direction taken at each junction.
    int[] findRoute(int track, int segment, int direction) {
        int[] route = new int[4];
        for (int step = 0; step < route.length; step++) {
            int node = nodeAhead(track, direction);
            // This is the road back into the street just driven.
            int back = getFacing(node, track);
            int[] exits = new int[4];
            int count = 0;
            for (int dir = 0; dir < 4; dir++) {
                if (dir != back && GameCanvas.neighbourTable[node][dir] != 255) {
                    exits[count++] = dir;
                }
            }
            // With no other road, the drive turns back.
            direction = count == 0 ? back : exits[MathUtil.randomRange(0, count)];
            int link = GameCanvas.neighbourTable[node][direction];
            // A link above 128 names track 254 - link, entered from its far end.
            track = link > 128 ? 254 - link : link;
            route[step] = direction;
        }
        return route;
    }

    void setInput(int keys) {
        input = keys;
    }

    void setDirection(int direction) {
        this.direction = direction;
        reversed = direction == 0 || direction == 3;
    }

    // Whether heading b is a left (right) turn from heading a: west, north, east and south follow clockwise.
    static boolean isLeftTurn(int a, int b) {
        return (a + 3) % 4 == b;
    }

    static boolean isRightTurn(int a, int b) {
        return (a + 1) % 4 == b;
    }

    private boolean held(int action, int digit) {
        // True when either key of the pair is down.
        return (input & (1 << action | 1 << digit)) != 0;
    }

    // The player's keys: up or 2 accelerates up to the top speed (more while nitro burns), down or 8 brakes, then
    // reverses down to the reverse gear's speed; left/4 and right/6 steer, and near a junction they also choose the
    // turn to take there; fire or 5 shoots or burns a nitro. The gear follows the speed through the shift points.
    void updateControl(int dt) {
        // With acceleration 8 << 12 (8 m/s²), a 50 ms frame gains 1638, or 0.4 m/s.
        int gain = acceleration * dt / 1000;
        // Nitro raises the top speed by a quarter, so 100 becomes 125.
        int top = Actor.nitroTimer > 0 ? maxSpeed + maxSpeed / 4 : maxSpeed;
        if (held(1, 8)) {
            speed = Math.min(speed + (Actor.nitroTimer > 0 ? 2 * gain : gain), top);
        } else if (held(2, 14)) {
            // Braking stops at 0 within the frame rather than crossing into reverse. Only from a
            // standstill or while backing does the car reverse, down to gearSpeeds[0].
            speed = speed > 0 ? Math.max(speed - 3 * gain, 0) : Math.max(speed - gain, gearSpeeds[0]);
        } else {
            // Coasting drifts toward 0 from either side at half the gain, without crossing 0.
            speed = speed > 0 ? Math.max(speed - gain / 2, 0) : Math.min(speed + gain / 2, 0);
        }
        // Once nitro ends, the car sheds speed at twice the gain, down to the normal top speed.
        if (speed > top) {
            speed = Math.max(speed - 2 * gain, top);
        }
        // with a weapon fire or 5 aims and, while there is ammunition, shoots; without one it burns a nitro
        if (GameCanvas.hasWeapon) {
            GameCanvas.isAiming = held(5, 11);
            if (GameCanvas.isAiming && fireTimer <= 0 && GameCanvas.weaponAmmo > 0) {
                // Shots are 250 ms apart. fireTimer and nitroTimer run below 0 once spent, which
                // the <= 0 tests allow.
                fireTimer = 250;
                GameCanvas.weaponAmmo--;
            }
        } else if (held(5, 11) && Actor.nitroTimer <= 0 && GameCanvas.nitroCount > 0) {
            GameCanvas.nitroCount--;
            Actor.nitroTimer = 3000;
        }
        fireTimer -= dt;
        Actor.nitroTimer -= dt;
        // hurtTimer and hitDelay count frames, not ms.
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        if (Actor.hitDelay > 0) {
            Actor.hitDelay--;
        }
        if (knockback > 0) {
            // A knockback is applied once and then cleared. It can push the car back as far as the
            // reverse gear's speed.
            speed = Math.max(speed - knockback, gearSpeeds[0]);
            knockback = 0;
        }
        int steer = held(3, 10) ? -1 : held(4, 12) ? 1 : 0;
        // Poses 1, 3 and 5 are steering left, going straight and steering right.
        tilt = 3 + 2 * steer;
        // Each level is a quarter of the top speed, so maxSpeed must not be 0.
        effectLevel = Actor.nitroTimer > 0 ? 4 : Math.abs(speed) * 4 / maxSpeed;
        if (speed != 0) {
            // Steering is faster at speed. At 30 m/s (122880) the rate is 256 + 960 = 1216 per
            // second, which is 60 in a 50 ms frame. A car at rest does not move sideways.
            lateral += steer * dt * (256 + (Math.abs(speed) >> 7)) / 1000;
        }
        int count = GameCanvas.segmentCounts[track];
        // A turn is queued only in the last three segments of the street, or in the junction up to
        // its middle, where move takes it.
        if (steer != 0 && segment >= count - 3 && segment < count + GameCanvas.nodeSizes[node] / 2) {
            turn = steer;
        }
        int gear = 1;
        // Gear 0 is reverse and is never chosen here. The last shift point is not tested, so the
        // top gear is shiftPoints.length - 1.
        while (gear < shiftPoints.length - 1 && Math.abs(speed) > shiftPoints[gear]) {
            gear++;
        }
        Actor.currentGear = gear;
    }

    // Drives the car on: 1024 progress is a segment of 5 m, the speed is m/s * 4096. A car keeps within the road's
    // edges and its closed lanes. At the middle of the junction ahead it takes the queued turn, or goes straight on,
    // or turns where the road does; it comes out on the street that leaves the junction that way (a link above 128
    // being that street entered from its far end). Backing into the junction behind stops it.
    void move(int dt) {
        lastSegment = segment;
        lastLateral = lateral;
        // The long keeps the product in range. 20 m/s is 81920, and 81920 * 50 ms * 1024 already
        // passes 2^31. At that speed a 50 ms frame moves the car 204 progress units, about a fifth
        // of a segment.
        progress += (int)((long)speed * dt * 1024 / (5000L << 12));
        while (progress >= 1024) {
            progress -= 1024;
            segment++;
        }
        while (progress < 0) {
            progress += 1024;
            segment--;
        }
        int count = GameCanvas.segmentCounts[track];
        int behind = reversed ? GameCanvas.trackEndNodes[track] : GameCanvas.trackStartNodes[track];
        // Negative segments lie inside the junction behind. The car can back in only as far as
        // that junction's middle, where it stops dead.
        if (segment < -(GameCanvas.nodeSizes[behind] / 2)) {
            segment = -(GameCanvas.nodeSizes[behind] / 2);
            progress = 0;
            speed = 0;
        }
        // The car's centre stays half a lane inside the road's edge.
        int edge = GameCanvas.halfRoadWidth - GameCanvas.laneWidth / 2;
        int left = edge;
        int right = edge;
        if (segment >= 0 && segment < count) {
            int flags = GameCanvas.segmentFlags[GameCanvas.segmentOffsets[track] + segment];
            // Bits 2-3 and 4-5 of the segment's flags count the lanes closed on the left and on
            // the right, and each closed lane narrows that side by a lane. Inside a junction no
            // lane is closed.
            left -= (flags >> 2 & 3) * GameCanvas.laneWidth;
            right -= (flags >> 4 & 3) * GameCanvas.laneWidth;
        }
        lateral = Math.max(-left, Math.min(right, lateral));
        if (segment >= count + GameCanvas.nodeSizes[node] / 2) {
            // The ways are tried in this order: the queued turn, straight on, right, left, then
            // back.
            int[] ways = {turn, 0, 1, -1, 2};
            int way = 0;
            // && binds tighter than ||. A missing road is always skipped, but the road back is
            // skipped only until way reaches 4, where turning back is the last choice.
            while (GameCanvas.neighbourTable[node][(direction + ways[way] + 4) % 4] == 255
                    || (direction + ways[way] + 4) % 4 == getFacing(node, track) && way < 4) {
                way++;
            }
            int exit = (direction + ways[way] + 4) % 4;
            int link = GameCanvas.neighbourTable[node][exit];
            int from = node;
            // The car keeps how far it went past the junction's middle. With 20 segments and a
            // junction of 4, segment 22 becomes -2 on the new street, which is half the junction
            // before its segment 0.
            segment -= count + GameCanvas.nodeSizes[node];
            direction = exit;
            track = link > 128 ? 254 - link : link;
            // A street entered at its end junction is driven backwards, as is one reached by a
            // link above 128.
            reversed = link > 128 || GameCanvas.trackEndNodes[track] == from;
            turn = 0;
            // The junction ahead is the street's other end from the one just left.
            node = reversed ? GameCanvas.trackStartNodes[track] : GameCanvas.trackEndNodes[track];
            if (slot == 0) {
                GameCanvas.enterStreet();
            }
        }
    }

    // Traffic: drives at its cruising speed (stats[7] km/h; a stunned car stops), keeps to its lane (laneOffset), and
    // three segments before a junction draws the turn it will take there. A car that has left the player's street or
    // fallen 12 segments behind him comes back 10 to 13 segments ahead of him on his street, going his way or the
    // other way, in a lane of that side.
    void think(int dt) {
        Actor p = GameCanvas.player;
        int count = GameCanvas.segmentCounts[p.track];
        // For a car going the other way, its segment is mirrored onto the player's street.
        int ahead = reversed == p.reversed ? segment - p.segment : count - 1 - segment - p.segment;
        // The player must be on the street itself with 13 segments to spare, so that a car placed
        // 10 to 13 ahead stays on it.
        if ((track != p.track || ahead < -12) && p.segment >= 0 && p.segment + 13 < count) {
            boolean oncoming = MathUtil.randomRange(0, 2) == 0;
            int at = p.segment + MathUtil.randomRange(10, 14);
            place(p.track, oncoming ? count - 1 - at : at, 0, 0, oncoming ? (p.direction + 2) % 4 : p.direction);
            int lanes = oncoming ? GameCanvas.laneCount - GameCanvas.activeLaneCount : GameCanvas.activeLaneCount;
            // Oncoming cars take the lanes outside laneMask. The side drawn needs at least one
            // lane, since randomRange(1, 1) would call Random.nextInt(0), which throws.
            laneOffset = chooseLane(oncoming ? ~GameCanvas.laneMask : GameCanvas.laneMask, MathUtil.randomRange(1, lanes + 1), segment);
            lateral = laneOffset;
            // This converts km/h to m/s * 4096: 72 km/h is (72 << 12) * 10 / 36 = 81920, which is
            // 20 m/s.
            speed = (stats[7] << 12) * 10 / 36;
            stunned = false;
        }
        int cruise = stunned ? 0 : (stats[7] << 12) * 10 / 36;
        // The speed moves toward cruising at 3 m/s², and the car moves 512 across per second.
        int gain = (3 << 12) * dt / 1000;
        speed = speed < cruise ? Math.min(speed + gain, cruise) : Math.max(speed - gain, cruise);
        int step = dt * 512 / 1000;
        keepTo(laneOffset, step);
        // The turn is drawn once, on the frame the car enters the third segment from the end, as
        // -1, 0 or 1.
        if (segment != lastSegment && segment == GameCanvas.segmentCounts[track] - 3) {
            turn = MathUtil.randomRange(-1, 2);
        }
    }

    // The lateral offset of the pick-th lane, counted from the right, among the lanes of side (a lane mask in the
    // player's direction), in this car's own direction of travel.
    int chooseLane(int side, int pick, int segment) {
        for (int lane = GameCanvas.laneCount - 1; lane >= 0; lane--) {
            // pick counts down over the side's lanes from the highest index. If the side has fewer
            // lanes than pick, lateral stays as it is.
            if ((side >> lane & 1) != 0 && --pick == 0) {
                int x = GameCanvas.laneStartX + lane * GameCanvas.laneWidth;
                // A car going against the player mirrors the offset into its own direction.
                return reversed != GameCanvas.player.reversed ? -x : x;
            }
        }
        return lateral;
    }

    // Moves the car across the road toward the lateral offset to, by step at most.
    private void keepTo(int to, int step) {
        lateral = lateral < to ? Math.min(lateral + step, to) : Math.max(lateral - step, to);
    }

    // Puts the car on its street in the street's own direction: how far along and how far across.
    void project() {
        // On 20 segments, a reversed car at segment 5, progress 256, is at 20480 - 5120 - 256 =
        // 15104.
        trackPos = reversed ? (GameCanvas.segmentCounts[track] << 10) - (segment << 10) - progress : (segment << 10) + progress;
        trackLateral = reversed ? -lateral : lateral;
    }

    // A crash of this car and the other (the player): on one street, closer than 600 along and 400 across. The other
    // car, when behind, loses a quarter of the slower one's speed (both stop when they meet head-on) and, unless hit
    // just before, 10 of its health, and the view shakes; a target rammed loses 40, and the police stop the player
    // (busted).
    boolean collide(Actor other, boolean fromBehind) {
        if (!active || track != other.track) {
            return false;
        }
        project();
        other.project();
        // 600 along is about 3 m (600 / 1024 of a 5 m segment).
        if (Math.abs(trackPos - other.trackPos) > 600 || Math.abs(trackLateral - other.trackLateral) > 400) {
            return false;
        }
        if (reversed != other.reversed) {
            other.speed = 0;
            speed = 0;
        } else if (reversed ? other.trackPos > trackPos : other.trackPos < trackPos) {
            other.speed = Math.min(other.speed, speed) * 3 / 4;
        }
        // A hurtTimer of 30 frames keeps one crash from hurting again on every frame the cars
        // overlap.
        if (other.hurtTimer == 0) {
            if (slot == 3) {
                other.speed = 0;
                GameCanvas.busted = true;
            }
            if (slot == 1) {
                damage(40);
            }
            other.damage(10);
            other.hurtTimer = 30;
            GameCanvas.startShake(400, 2, 2, 2);
            Actor.collisionCount++;
        }
        return true;
    }

    void damage(int amount) {
        hp = Math.max(hp - amount, 0);
        // hp never goes below 0, and the car is dead exactly when it reaches 0.
        dead = hp == 0;
        showDamage();
    }

    // The player's damage, in % of the record's health, shows on the HUD and prices the repair (GameCanvas.setDamagePercent).
    private void showDamage() {
        if (this == GameCanvas.player && stats != null) {
            // stats[11] must not be 0. A car with 75 of 100 health shows 25.
            GameCanvas.setDamagePercent(100 - hp * 100 / stats[11]);
        }
    }

    // Lets go of the car's record.
    void release() {
        stats = null;
        shiftPoints = null;
        routeTurns = null;
        active = false;
    }

    void setState(int state) {
        this.state = state;
    }

    // Whether a place on the road (segment, progress) is behind another one (negative), level with it or ahead.
    static int compareDepth(int segA, int posA, int segB, int posB) {
        // Segment 3 at progress 100 against segment 2 at progress 900 gives 3172 - 2948 = 224, so
        // the first place is ahead.
        return (segA << 10) + posA - (segB << 10) - posB;
    }

    // The nearest of the first n cars that is ahead of this one, further than min and closer than max.
    Actor findNearest(Actor[] cars, int n, int min, int max) {
        Actor nearest = null;
        for (int i = 0; i < n; i++) {
            if (cars[i] != null && cars[i].active) {
                // A positive distance means a car ahead of this one. max shrinks to each hit, so
                // the closest car in range wins; both bounds are exclusive.
                int d = cars[i].distanceTo(this);
                if (d > min && d < max) {
                    max = d;
                    nearest = cars[i];
                }
            }
        }
        return nearest;
    }

    // A target or rival car: keeps to its lane, and three segments before each junction draws its turn from its route
    // (routeTurns: the directions to take, from the start again when it loops). At the end of its route (or at a
    // direction of 4 and above) it is done and stops. rank is the player's place against it.
    void animate(int dt) {
        if (!active) {
            return;
        }
        int step = dt * 512 / 1000;
        keepTo(laneOffset, step);
        // A drop of more than one segment means the car came out of a junction onto a new street
        // at a negative segment, so the next turn of the route is due.
        if (segment < lastSegment - 1) {
            routeIndex++;
        }
        if (routeTurns != null && looping && routeIndex >= routeTurns.length) {
            routeIndex = 0;
        }
        if (routeTurns != null && (routeIndex >= routeTurns.length || routeTurns[routeIndex] > 3)) {
            speed = 0;
            done = true;
        } else if (routeTurns != null && segment >= GameCanvas.segmentCounts[track] - 3) {
            // The turn is taken relative to the heading: 0 straight, 1 right, 2 back, and 3 left,
            // kept as -1. Heading north (1) with east (2) next on the route gives way 1, a right
            // turn.
            int way = (routeTurns[routeIndex] - direction + 4) % 4;
            turn = way == 3 ? -1 : way;
        }
        // Rank 1 means the player is ahead of this car.
        rank = GameCanvas.player.distanceTo(this) > 0 ? 1 : 2;
    }

    // The police car: chases the player while the felony tier is 1 or more, or else drives its route (routeTurns, as
    // a target does) if it has one, or leaves.
    void advance(int dt) {
        if (GameCanvas.felonyTier >= 1) {
            pursue(dt, 1);
        } else if (routeTurns != null && routeMode == 9) {
            speed = (stats[7] << 12) * 10 / 36;
            animate(dt);
        } else {
            active = false;
        }
    }

    // The other police cars: the first joins the chase from felony tier 2, the second from tier 3.
    void update() {
        pursue(GameCanvas.frameStep, this == GameCanvas.backupPoliceCars[0] ? 2 : 3);
        if (active) {
            move(GameCanvas.frameStep);
        }
    }

    // A police car at a felony tier of need or more: it comes up 8 segments behind the player on his street (again
    // when he is 40 segments ahead or it has lost his way), keeps to his lane, chases him faster at each tier (from
    // two thirds of its top speed at tier 1) and turns at the junctions into his street. Below need it leaves.
    private void pursue(int dt, int need) {
        Actor p = GameCanvas.player;
        if (GameCanvas.felonyTier < need) {
            active = false;
            return;
        }
        int gap = p.distanceTo(this);
        // gap is how far the player is ahead of this car. More than 40 segments ahead, or the car
        // 8 segments ahead of him, brings it back behind him.
        if (!active || gap > 40 << 10 || gap < -(8 << 10)) {
            place(p.track, Math.max(p.segment - 8, 0), p.progress, p.lateral, p.direction);
            speed = p.speed;
            gap = p.distanceTo(this);
        }
        int top = maxSpeed > 0 ? maxSpeed : (stats[7] << 12) * 10 / 36;
        // Tier 1 gives 4/6 of the top speed and tier 3 the full top speed; tier 4 gives 7/6.
        int chase = top * (3 + GameCanvas.felonyTier) / 6;
        // 6 m/s², twice the traffic's rate.
        int gain = (6 << 12) * dt / 1000;
        speed = speed < chase ? Math.min(speed + gain, chase) : Math.max(speed - gain, chase);
        if (track == p.track) {
            // 768 across per second, half again the traffic's 512.
            int step = dt * 768 / 1000;
            keepTo(p.lateral, step);
        }
        int dir = getFacing(node, p.track);
        if (track != p.track && dir >= 0) {
            int way = (dir - direction + 4) % 4;
            turn = way == 3 ? -1 : way;
        }
    }

    // A rival of a checkpoint race ahead of the player (rank 2) puts the player's place one further back.
    void countIfAhead() {
        if (rank == 2) {
            GameCanvas.rank++;
        }
    }

    void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    void setHealth(int hp) {
        this.hp = hp;
        showDamage();
    }

    int getHealth() {
        return hp;
    }

    // A repair: health back, up to the record's.
    void addHealth(int amount) {
        // Unlike place, this needs the car's record to be present.
        hp = Math.min(hp + amount, stats[11]);
        dead = hp == 0;
        showDamage();
    }

    void setBehavior(int mode) {
        behavior = mode;
    }

    // Takes the car off the road (the police after a fine is paid).
    void reset() {
        active = false;
        speed = 0;
    }

    void setSpeed(int speed) {
        this.speed = speed;
    }

    void setTier(int tier) {
        this.tier = tier;
    }

    // Takes the car of another actor: its speeds, gears and a copy of its stats.
    void copyFrom(Actor other) {
        maxSpeed = other.maxSpeed;
        acceleration = other.acceleration;
        System.arraycopy(other.gearSpeeds, 0, gearSpeeds, 0, 5);
        // shiftPoints is the other car's array itself, while stats is a fresh copy of 31 entries.
        // applyUpgrade on this car therefore leaves the other car's stats as they are.
        shiftPoints = other.shiftPoints;
        power = other.power;
        stats = new short[31];
        System.arraycopy(other.stats, 0, stats, 0, 31);
    }

    // Applies the bought upgrades, one bit each: engines (bits 0, 1) add power and acceleration, the turbo (bit 6)
    // acceleration, tyres (bits 2, 3) grip (stat 14), the body (bits 4, 5) strength (stat 17).
    void applyUpgrade(byte upgrades) {
        int[] powerGain = {16, 11, 0, 0, 0, 0, 0};
        int[] accelerationGain = {16, 11, 0, 0, 0, 0, 8};
        int[] gripGain = {0, 0, 16, 11, 0, 0, 0};
        int[] bodyGain = {0, 0, 0, 0, 20, 14, 0};
        // Bit 7 of the byte is never read.
        for (int bit = 0; bit < 7; bit++) {
            if ((upgrades & 1 << bit) != 0) {
                // Gains compound in bit order and round down. Power 100 with bits 0 and 1 becomes
                // 116, then 116 + 12 = 128. stats are shorts, so += narrows the result without a
                // cast.
                stats[2] += stats[2] * powerGain[bit] / 100;
                acceleration += acceleration * accelerationGain[bit] / 100;
                stats[14] += stats[14] * gripGain[bit] / 100;
                stats[17] += stats[17] * bodyGain[bit] / 100;
            }
        }
        power = stats[2];
        // 8 m/s² (8 << 12) or more rates 3000, and 4 m/s² rates 1500.
        rating = Math.min(acceleration * 3000 / (8 << 12), 3000);
    }
}
