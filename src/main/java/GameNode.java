/**
 * A body on the table: one of the 16 balls (GameEngine.balls) or the 6 pockets
 * (GameEngine.pockets). Positions are 14-bit fixed point with y growing upwards, so a ball
 * on screen sits at tableY + (-posY >> 14). direction holds the unit direction of travel.
 */
final class GameNode {

    // contact kinds: what step reports in hitNode
    static final int BALL = 1;
    static final int POCKET = 4;
    static final int SIDE = 8;
    static final int END = 16;

    static final int ONE = 16384;
    // table size in pixels, the origin being the top left corner of the felt
    static final int WIDTH = 168;
    static final int HEIGHT = 228;
    static final int RADIUS = 6;
    static final int POCKET_RADIUS = 10;

    static GameNode[] poolA = new GameNode[24];
    static GameNode[] poolB = new GameNode[12];
    static GameNode registryA;
    static GameNode registryB;
    static GameNode registryC;

    // the bodies step looks at, linked through next
    static GameNode searchRoot;
    static int pending;
    static GameNode hitNode;
    static GameNode hitBall;
    // the cushion that a prediction or a shot met last
    static GameNode cushion = new GameNode();

    GameNode next;
    GameNode owner;
    GameNode link;
    GameNode body;
    RenderTarget sprite;
    int typeId;
    int kind;
    int number;
    int posX;
    int posY;
    int[] direction = new int[2];
    int speed;
    // side spin and top (or back) spin: where the cue struck, in 14-bit pixels from the centre
    int sideSpin;
    int topSpin;
    // the ball's place in GameEngine.balls, whose spin setSpin sets
    int cell;
    // what is left of a predicted path, in 14-bit pixels
    int pathLeft;
    boolean pocketed;

    GameNode() {
        body = this;
        owner = this;
    }

    /** Places the probe (focusActor.body) on the aimed ball for the next prediction. */
    static void placeProbe() {
        GameNode probe = GameEngine.focusActor.body;
        GameNode ball = GameEngine.balls[0];
        if (ball == null || probe == ball) {
            return;
        }
        probe.posX = ball.posX;
        probe.posY = ball.posY;
        probe.number = ball.number;
    }

    private static int isqrt(long value) {
        if (value <= 0) {
            return 0;
        }
        long root = (long) Math.sqrt(value);
        return (int) root;
    }

    /**
     * Distance in 14-bit pixels that a ball at (x, y) moving along (dx, dy) travels before its
     * centre comes within reach of (cx, cy), or -1 when it passes by.
     */
    private static int reach(int x, int y, int dx, int dy, int cx, int cy, int reach) {
        long rx = cx - x;
        long ry = cy - y;
        long along = (rx * dx + ry * dy) >> 14;
        if (along <= 0) {
            return -1;
        }
        long across2 = rx * rx + ry * ry - along * along;
        long reach2 = (long) reach * reach;
        if (across2 > reach2) {
            return -1;
        }
        return (int) (along - isqrt(reach2 - across2));
    }

    /**
     * With predict set, traces focusActor.body from where it stands along direction, and stops it at
     * the first contact within limit pixels: a ball (hitBall gets the direction it will take), a
     * cushion or a pocket. It returns the distance in pixels, or -1 when nothing is met; the
     * probe's direction then holds where it goes after the contact, and pathLeft what is left of the
     * limit. Without predict it moves every ball from root for one tick and returns how many still
     * move.
     */
    static int step(GameNode root, int limit, boolean predict) {
        if (!predict) {
            return move(root);
        }
        GameNode ball = GameEngine.focusActor.body;
        int dx = ball.direction[0];
        int dy = ball.direction[1];
        int best = (limit << 14);
        hitNode = null;
        hitBall = null;
        for (GameNode node = root; node != null; node = node.next) {
            if (node == ball || node.pocketed || node == GameEngine.balls[0]) {
                continue;
            }
            boolean pocket = node.kind == POCKET;
            int d = reach(ball.posX, ball.posY, dx, dy, node.posX, node.posY,
                    (pocket ? POCKET_RADIUS : RADIUS * 2) << 14);
            if (d >= 0 && d < best) {
                best = d;
                hitNode = node;
            }
        }
        int wall = wallDistance(ball.posX, ball.posY, dx, dy);
        if (wall >= 0 && wall < best) {
            best = wall;
            hitNode = cushion;
        }
        if (hitNode == null) {
            return -1;
        }
        ball.posX += (int) (((long) dx * best) >> 14);
        ball.posY += (int) (((long) dy * best) >> 14);
        ball.pathLeft = (limit << 14) - best;
        if (hitNode == cushion) {
            bounce(ball);
        } else if (hitNode.kind == BALL) {
            hitBall = hitNode;
            // the hit ball leaves along the line of centres, the probe along the tangent
            int[] n = unit(hitNode.posX - ball.posX, hitNode.posY - ball.posY);
            hitNode.direction[0] = n[0];
            hitNode.direction[1] = n[1];
            int along = (int) (((long) dx * n[0] + (long) dy * n[1]) >> 14);
            int[] t = unit(dx - (along * n[0] >> 14), dy - (along * n[1] >> 14));
            ball.direction[0] = t[0];
            ball.direction[1] = t[1];
        } else {
            ball.pathLeft = 0;
        }
        pending = 0;
        return best >> 14;
    }

    /** Distance to the first cushion along (dx, dy); the cushion met is kept in cushion.kind. */
    private static int wallDistance(int x, int y, int dx, int dy) {
        int r = RADIUS << 14;
        long best = Long.MAX_VALUE;
        if (dx > 0) {
            best = Math.min(best, ((long) (WIDTH << 14) - r - x << 14) / dx);
        } else if (dx < 0) {
            best = Math.min(best, ((long) r - x << 14) / dx);
        }
        cushion.kind = SIDE;
        if (dy != 0) {
            long end = dy > 0 ? ((long) -r - y << 14) / dy : ((long) -(HEIGHT << 14) + r - y << 14) / dy;
            if (end < best) {
                best = end;
                cushion.kind = END;
            }
        }
        return best == Long.MAX_VALUE ? -1 : (int) Math.max(0, best);
    }

    private static void bounce(GameNode ball) {
        if (cushion.kind == SIDE) {
            ball.direction[0] = -ball.direction[0];
        } else {
            ball.direction[1] = -ball.direction[1];
        }
    }

    static int[] unit(int x, int y) {
        int length = isqrt((long) x * x + (long) y * y);
        if (length == 0) {
            return new int[] {0, 0};
        }
        return new int[] {(int) (((long) x << 14) / length), (int) (((long) y << 14) / length)};
    }

    /** One tick of the real table, in four parts so that no ball passes through another. */
    private static int move(GameNode root) {
        for (int part = 0; part < 4; part++) {
            for (GameNode ball = root; ball != null; ball = ball.next) {
                if (ball.kind == BALL && !ball.pocketed && ball.speed > 0) {
                    movePart(root, ball);
                }
            }
        }
        int moving = 0;
        for (GameNode ball = root; ball != null; ball = ball.next) {
            if (ball.kind == BALL && ball.speed > 0) {
                // rolling friction takes a little each tick, and a slow ball stops
                ball.speed -= (ball.speed >> 5) + 400;
                if (ball.speed <= 0 || ball.pocketed) {
                    ball.speed = 0;
                } else {
                    moving++;
                }
            }
        }
        return moving;
    }

    private static void movePart(GameNode root, GameNode ball) {
        ball.posX += (int) (((long) ball.direction[0] * ball.speed) >> 16);
        ball.posY += (int) (((long) ball.direction[1] * ball.speed) >> 16);
        int r = RADIUS << 14;
        boolean side = ball.posX < r || ball.posX > (WIDTH << 14) - r;
        boolean end = ball.posY > -r || ball.posY < -(HEIGHT << 14) + r;
        if (side || end) {
            if (side) {
                ball.posX = ball.posX < r ? r : (WIDTH << 14) - r;
                ball.direction[0] = -ball.direction[0];
            } else {
                ball.posY = ball.posY > -r ? -r : -(HEIGHT << 14) + r;
                ball.direction[1] = -ball.direction[1];
            }
            // side spin bends the rebound, once
            if (ball.sideSpin != 0) {
                int[] u = unit(ball.direction[0] - (int) ((long) ball.direction[1] * ball.sideSpin / (r << 2)),
                        ball.direction[1] + (int) ((long) ball.direction[0] * ball.sideSpin / (r << 2)));
                ball.direction[0] = u[0];
                ball.direction[1] = u[1];
                ball.sideSpin = 0;
            }
            ball.speed -= ball.speed >> 2;
            sound(17);
        }
        for (GameNode other = root; other != null; other = other.next) {
            if (other == ball || other.pocketed) {
                continue;
            }
            long rx = other.posX - ball.posX;
            long ry = other.posY - ball.posY;
            long reach = (other.kind == POCKET ? POCKET_RADIUS : RADIUS * 2) << 14;
            if (rx * rx + ry * ry >= reach * reach) {
                continue;
            }
            if (other.kind == POCKET) {
                ball.pocketed = true;
                ball.speed = 0;
                ball.link = other;
                hitNode = other;
                GameEngine.onPocketed(ball);
                return;
            }
            collide(ball, other);
        }
    }
    /** The table sounds only in a match, not in the demo behind the menu. */
    private static void sound(int track) {
        if (ScreenManager.currentAnim == null) {
            GameEngine.playEffect(track);
        }
    }

    /** Equal masses: the speed along the line of centres passes from one ball to the other. */
    private static void collide(GameNode a, GameNode b) {
        int[] n = unit(b.posX - a.posX, b.posY - a.posY);
        long ax = (long) a.direction[0] * a.speed >> 14;
        long ay = (long) a.direction[1] * a.speed >> 14;
        long bx = (long) b.direction[0] * b.speed >> 14;
        long by = (long) b.direction[1] * b.speed >> 14;
        long along = ((ax - bx) * n[0] + (ay - by) * n[1]) >> 14;
        if (along <= 0) {
            return;
        }
        long speed = a.speed;
        int dx = a.direction[0];
        int dy = a.direction[1];
        ax -= along * n[0] >> 14;
        ay -= along * n[1] >> 14;
        bx += along * n[0] >> 14;
        by += along * n[1] >> 14;
        // top spin follows the hit ball, back spin draws back: a share of the speed before
        if (a.topSpin != 0) {
            long share = speed * a.topSpin / (RADIUS << 15);
            ax += dx * share >> 14;
            ay += dy * share >> 14;
            a.topSpin = 0;
        }
        setVelocity(a, ax, ay);
        setVelocity(b, bx, by);
        // the two are set apart to just touching, so that they do not meet again
        long gap = (RADIUS * 2 << 14) - isqrt((long) (b.posX - a.posX) * (b.posX - a.posX)
                + (long) (b.posY - a.posY) * (b.posY - a.posY));
        if (gap > 0) {
            b.posX += (int) (gap * n[0] >> 14);
            b.posY += (int) (gap * n[1] >> 14);
        }
        if (hitBall == null) {
            hitBall = b;
        }
        sound(18);
    }

    private static void setVelocity(GameNode ball, long vx, long vy) {
        ball.speed = isqrt(vx * vx + vy * vy);
        int[] u = unit((int) vx, (int) vy);
        ball.direction[0] = u[0];
        ball.direction[1] = u[1];
    }
}
