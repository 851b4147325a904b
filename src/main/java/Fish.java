/*
 * Runs one fish through a state machine that update drives once per frame: it patrols between two
 * points, turns, chases the first nearby free unit, holds on, is hooked and fought, and follows an
 * arc to its catcher, where the catch is scored. update reads per-unit positions and flags from
 * the caller's parallel arrays, clears entries of ready in place, and returns the index of a unit
 * hooked this frame or -1. paint draws the fish only in states whose rotate entry is true, using
 * the angle that aim or the landing arc leaves in pathAngle. setAnimation must come before init,
 * and setHome and setPatrol supply the positions that state 0 uses. The static list keeps every
 * animation made by createAnimation until releaseAll frees them.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A fish: patrols, bites, fights the line and is caught. state indexes both 13-entry tables,
 * so it must stay in 0..12.
 */
public final class Fish {
	public int state;
	/**
	 * Only states 0, 1 and 12 scan for a unit to chase; see the loop in update.
	 */
	private static boolean[] constructed = {
		true, true, false, false, false, false, false, false, false, false, false, false, true
	};
	/**
	 * paint draws only states whose entry is true, so a fish in state 7 or 11 is not drawn.
	 */
	private static boolean[] rotate = {
		true, true, true, true, true, true, true, false, true, true, true, false, true
	};
	public int weight;
	public int power;
	/**
	 * How long, in the units of dt, the fish holds a unit in state 5 before it lets go.
	 */
	private int holdTime;
	private int waitTimer;
	/**
	 * True while the fish is on its patrol line; when it is false, state 0 first walks the fish
	 * back to home.
	 */
	private boolean alive;
	private int offsetDx;
	private int startX;
	private int endX;
	private int offsetDy;
	private int startY;
	private int endY;
	private int homeX;
	private int homeY;
	private int arcBaseY;
	private int direction;
	private int pathAngle;
	private int timer;
	private int patrolTime;
	private AnimSprite wobbleAnim;
	private int facing;
	private int stateTime;
	private int attackTimer;
	private int throwStep;
	public int speedX;
	public int speedY;
	private int gapX;
	private int gapY;
	private int startAngle;
	/**
	 * Time spent in the landing arc; state 9 counts it toward 800 and aim resets it.
	 */
	private int accumT;
	public int target;
	private int lastTarget;
	private static Random random;
	private int throwAngle;
	private static Vector activeProjectiles;

	static {
		boolean[] initial = {false, false, true};
	}

	/**
	 * All fish share one generator, and each new Fish reseeds it with the clock.
	 */
	public Fish() {
		(random = new Random()).setSeed(System.currentTimeMillis());
	}

	public final void setAnimation(AnimSprite anim) {
		this.wobbleAnim = anim;
	}

	public final void init(int idx, int weight, int power) {
		this.weight = weight;
		this.power = power;
		this.setState(0);
		this.lastTarget = 0;
		if (Math.abs(random.nextInt()) % 2 == 0) {
			this.direction = 1;
			this.facing = 1;
		} else {
			this.direction = -1;
			this.facing = 0;
		}

		// holdTime lies in [unitStats[0][7] - unitStats[0][8] / 2, unitStats[0][7] +
		// unitStats[0][8] / 2): with 1000 and 400 it falls between 800 and 1199.
		this.holdTime = GameTables.unitStats[0][7]
			- GameTables.unitStats[0][8] / 2
			+ Math.abs(random.nextInt()) % GameTables.unitStats[0][8];
		this.attackTimer = 0;
		this.accumT = 0;
		this.throwStep = 0;
		this.pathAngle = 0;
		this.waitTimer = 0;
		this.timer = 0;
		this.wobbleAnim.setFrame(this.facing, 1, true);
		this.stateTime = 0;
		int count = this.wobbleAnim.getSubFrameCount();
		// A random starting sub-frame keeps fish from wobbling in step; the sub-frame count must
		// not be zero.
		int offset = Math.abs(random.nextInt()) % count;
		this.wobbleAnim.reset(offset);
	}

	public final int update(
		int dt,
		int[] tx,
		int[] ty,
		boolean[] canAttack,
		boolean[] ready,
		boolean[] dead,
		boolean[] inRange,
		int[] sx,
		int[] sy) {
		// Index of the unit hooked this frame, returned to the caller; otherwise it stays -1.
		int wasReady_ = -1;
		int[] dx_ = new int[Battlefield.unitCount];
		int[] dy_ = new int[Battlefield.unitCount];

		for (int i = 0; i < Battlefield.unitCount; ++i) {
			// The step toward each unit is dt / 5, capped at the remaining distance so a chase
			// never overshoots: at dt 40 the step is 8, or 3 if the unit is only 3 away.
			dx_[i] = dt / 5 < Math.abs(this.offsetDx - tx[i])
				? dt / 5
				: Math.abs(this.offsetDx - tx[i]);
			dy_[i] = dt / 5 < Math.abs(this.offsetDy - ty[i])
				? dt / 5
				: Math.abs(this.offsetDy - ty[i]);
		}

		this.stateTime += dt;
		this.wobbleAnim.advance(dt);
		// Units are scanned in index order, and setState(2) makes constructed false, so the first
		// free, ready, living unit inside the square wins and later ones are skipped.
		if (rotate[this.state]) {
			for (int i = 0; i < Battlefield.unitCount; ++i) {
				if (constructed[this.state] && !Battlefield.troops[i].active) {
					// The square's half-width scales 32 by a per-kind percentage: a stat of 150
					// gives 48.
					int range = 32 * GameTables.unitStats[0][9 + Battlefield.troops[i].kind] / 100;
					boolean near = tx[i] >= this.offsetDx - range
						&& tx[i] < this.offsetDx + range
						&& ty[i] >= this.offsetDy - range
						&& ty[i] < this.offsetDy + range;
					if (near && ready[i] && !dead[i]) {
						this.target = i;
						this.lastTarget = this.target;
						this.setState(2);
					}
				}
			}
		}

		switch (this.state) {
			case 0: {
				this.target = -1;
				this.timer += dt;
				boolean turned = false;
				if (!this.alive) {
					if (this.wobbleAnim.isFinished()) {
						this.wobbleAnim.setFrame(this.facing, 1, true);
						this.stateTime = 0;
					}

					// Off the line, the fish moves once dt has added up past 30. While above
					// terrain.offset it sinks 6 and drifts 1 right; otherwise it steps one unit
					// per axis toward home, turning first if home lies behind it.
					if (this.timer > 30) {
						this.timer = 0;
						if (this.offsetDy < Battlefield.terrain.offset) {
							++this.offsetDx;
							this.offsetDy += 6;
						} else {
							// Walk back towards the home position
							int diffX_ = this.homeX - this.offsetDx;
							int diffY_ = this.homeY - this.offsetDy;
							if (diffX_ > 0 && this.direction == -1) {
								this.facing = 3;
								turned = true;
							} else if (diffX_ < 0 && this.direction == 1) {
								this.facing = 2;
								turned = true;
							} else {
								if (diffX_ != 0) {
									this.offsetDx += diffX_ > 0 ? 1 : -1;
								}

								if (diffY_ != 0) {
									this.offsetDy += diffY_ > 0 ? 1 : -1;
								}

								// Back home, the fish rejoins the patrol halfway along. The break
								// below leaves the switch, so the animation restart at the end of
								// this case is skipped after a homeward step.
								if (diffX_ == 0 && diffY_ == 0) {
									this.alive = true;
									this.timer = this.patrolTime / 2;
								}
								break;
							}
						}
					}
				} else {
					int fromX;
					int fromY;
					int toX;
					int toY;
					if (this.direction == -1) {
						fromX = this.endX;
						fromY = this.endY;
						toX = this.startX;
						toY = this.startY;
					} else {
						fromX = this.startX;
						fromY = this.startY;
						toX = this.endX;
						toY = this.endY;
					}

					// timer is not clamped, so once it passes patrolTime the position runs past
					// the end and the check below starts a turn: on a patrol from 0 to 100 over
					// 500, timer 510 gives 102.
					this.offsetDx
						= fromX + (toX - fromX) * this.timer / this.patrolTime;
					this.offsetDy
						= fromY + (toY - fromY) * this.timer / this.patrolTime;
					if (this.direction == -1) {
						if (this.offsetDx < this.startX) {
							this.facing = 3;
							turned = true;
						}
					} else if (this.offsetDx > this.endX) {
						this.facing = 2;
						turned = true;
					}
				}

				// A turn resets timer, so after state 8 flips the direction the patrol starts
				// again from the other end.
				if (turned) {
					this.timer = 0;
					this.wobbleAnim.setFrame(this.facing, 1, true);
					this.stateTime = 0;
					this.setState(8);
					break;
				}

				if (this.wobbleAnim.isFinished()) {
					this.wobbleAnim.setFrame(this.facing, 1, true);
					this.stateTime = 0;
				}
				break;
			}
			case 2:
				// The unit must stay ready, in range and alive; otherwise the fish gives up and
				// swims away in state 3.
				if (ready[this.target]
					&& inRange[this.target]
					&& !dead[this.target]) {
					// Being within 2 on both axes counts as reaching the unit, and the fish starts
					// holding on in state 5.
					if (this.offsetDx > tx[this.target] - 2
						&& this.offsetDx < tx[this.target] + 2
						&& this.offsetDy > ty[this.target] - 2
						&& this.offsetDy < ty[this.target] + 2) {
						this.waitTimer = 0;
						if (this.direction == -1) {
							this.facing = 0;
						} else {
							this.facing = 1;
						}

						this.wobbleAnim.setFrame(this.facing, -1, true);
						this.stateTime = 0;
						this.setState(5);
					} else {
						// Horizontally the fish only moves forward. A unit behind it starts a
						// turn, and because alive is already false, the fish walks home after that
						// turn.
						if (tx[this.target] < this.offsetDx) {
							if (this.direction == -1) {
								this.offsetDx -= dx_[this.target];
							} else {
								this.timer = 0;
								this.facing = 2;
								this.wobbleAnim.setFrame(this.facing, 1, true);
								this.stateTime = 0;
								this.setState(8);
							}
						}

						if (tx[this.target] > this.offsetDx) {
							if (this.direction == 1) {
								this.offsetDx += dx_[this.target];
							} else {
								this.timer = 0;
								this.facing = 3;
								this.wobbleAnim.setFrame(this.facing, 1, true);
								this.stateTime = 0;
								this.setState(8);
							}
						}

						if (ty[this.target] < this.offsetDy) {
							this.offsetDy -= dy_[this.target];
						} else if (ty[this.target] > this.offsetDy) {
							this.offsetDy += dy_[this.target];
						}
					}
				} else {
					this.setState(3);
				}
				break;
			case 3:
				// The fish swims on at dt / 5 until it is more than a quarter of the screen width
				// from the unit, then goes back to state 0, which first walks it home.
				if (this.offsetDx > tx[this.target] + (AppUtil.getScreenWidth() >> 2)
					|| this.offsetDx
					< tx[this.target] - (AppUtil.getScreenWidth() >> 2)) {
					this.setState(0);
				} else if (this.direction == 1) {
					this.offsetDx += dt / 5;
				} else {
					this.offsetDx -= dt / 5;
				}
				break;
			case 4: {
				this.speedX = -2621440;
				this.offsetDx = tx[this.target];
				this.offsetDy = ty[this.target];
				// Reaching topEdge restarts the fight in state 6. Above terrain.offset, within 32
				// to the right of sx and with offsetDy greater than sy, the angle offset becomes
				// that horizontal distance instead of 192.
				int attackOffset = 192;
				if (this.offsetDy >= Battlefield.topEdge) {
					this.setState(6);
				} else if (this.offsetDy < Battlefield.terrain.offset && this
					.offsetDx
					- sx[this.target]
					< 32 && this.offsetDy > sy[this.target]) {
					attackOffset = this.offsetDx - sx[this.target];
				}

				this.aim(attackOffset, sx, sy);
				break;
			}
			case 5: {
				boolean release = false;
				// The fish lets go when the unit leaves range, dies, stops being ready or has a
				// lastIndex other than -1, and also when waitTimer reaches holdTime.
				if (!inRange[this.target]
					|| dead[this.target]
					|| !ready[this.target]
					|| Battlefield.troops[this.target].lastIndex
					!= -1) {
					release = true;
				} else if (this.waitTimer < this.holdTime) {
					this.waitTimer += dt;
					// active keeps this unit out of every projectile's target scan.
					Battlefield.troops[this.target].active = true;
					this.offsetDx = tx[this.target];
					this.offsetDy = ty[this.target];
					// A unit that can attack hooks the fish: it is marked not ready in the
					// caller's array, its index is returned, and the fight begins.
					if (canAttack[this.target]) {
						wasReady_ = this.target;
						ready[this.target] = false;
						this.facing = 4;
						this.wobbleAnim.setFrame(this.facing, -1, true);
						this.stateTime = 0;
						this.attackTimer = 0;
						this.throwStep = 0;
						this.setState(6);
					}
				} else {
					release = true;
				}

				if (release) {
					this.timer = 0;
					if (this.direction == -1) {
						this.facing = 0;
					} else {
						this.facing = 1;
					}

					this.wobbleAnim.setFrame(this.facing, 1, true);
					this.stateTime = 0;
					this.setState(3);
				}
				break;
			}
			case 6:
				// attackTimer steps through ten durations in unitStats[0][19..28]. The remainder
				// carries into the next step, and each step resets the speed from power.
				if (this.attackTimer
					> GameTables.unitStats[0][19 + this.throwStep]) {
					this.attackTimer
						%= GameTables.unitStats[0][19 + this.throwStep];
					++this.throwStep;
					this.throwStep %= 10;
					// Speed grows with power. For example, power 600 gives (7 + 2) * 5 =
					// 45 before conversion.
					int vx = FixedPoint.toFixed((7 + this.power / 300) * 5);
					int vy = FixedPoint.toFixed((4 + this.power / 400) * 5);
					this.speedX = -vx;
					this.speedY = -vy;
					// In the top eighth, or below six eighths, of the band between topEdge and
					// bottomEdge, the fish switches to state 10.
					if (this.offsetDy
						< Battlefield.topEdge
						+ (Battlefield.bottomEdge - Battlefield.topEdge) / 8
						|| this.offsetDy
						> Battlefield.topEdge
						+ (Battlefield.bottomEdge
						- Battlefield.topEdge) * 6
						/ 8) {
						this.setState(10);
					}
				}

				// Between steps, speedX drops by this fixed amount every frame.
				this.speedX -= 1310720;
				this.offsetDx = tx[this.target];
				this.offsetDy = ty[this.target];
				this.throwAngle = 192;
				this.aim(this.throwAngle, sx, sy);
				this.attackTimer += dt;
				break;
			case 8:
				// The fish waits for the turning animation to end or for stateTime to pass the
				// frame size, then flips direction and patrols. setState(8) leaves alive
				// unchanged, so a turn on the patrol line resumes the patrol.
				if (this.wobbleAnim.isFinished()
					|| this.stateTime
					> this.wobbleAnim.getFrameSize()) {
					if (this.direction == -1) {
						this.direction = 1;
						this.facing = 1;
					} else {
						this.direction = -1;
						this.facing = 0;
					}

					this.wobbleAnim.setFrame(this.facing, 1, true);
					this.stateTime = 0;
					this.setState(0);
				}
				break;
			case 9: {
				// Only units 0 and 1 are used here; any other target falls back to lastTarget.
				if (this.target != 0 && this.target != 1) {
					this.target = this.lastTarget;
				}

				// accumT stops growing at 800, but its last step can carry it past 800 by less
				// than dt.
				if (this.accumT < 800) {
					this.accumT += dt;
				}

				// The angle moves from startAngle to 192 over 800 ms. The shift by 8 matches the
				// scale used for setAngle in paint.
				this.pathAngle
					= this.startAngle
					+ (192 - this.startAngle) * this.accumT / 800;
				this.pathAngle <<= 8;
				// The target x for the fish is the unit's cursorX minus half the sprite width.
				int dxActual = Battlefield.troops[this.target].cursorX
					- this.wobbleAnim.getBoundsWidth()
					/ 2;
				if (this.offsetDx != dxActual) {
					// The horizontal gap shrinks in step with accumT: gapX 100 at accumT 400
					// leaves offsetDx 50 from dxActual.
					this.offsetDx
						= dxActual
						+ this.gapX
						- this.gapX * this.accumT / 800;
				}

				if (this.arcBaseY != Battlefield.troops[this.target].cursorY) {
					this.arcBaseY
						= Battlefield.troops[this.target].cursorY
						+ this.gapY
						- this.gapY * this.accumT / 800;
				}

				if (this.gapX == 0) {
					this.gapX = 1;
				}

				// Follow an arc while closing in horizontally
				int rotating_ = 128 - 128
					* (this.offsetDx - dxActual)
					/ this.gapX;
				this.offsetDy = this.arcBaseY + (-80 * Lookup.sin(rotating_) >> 10);
				// On arrival the weight is scored only while time remains, but the fish finishes
				// either way.
				if (this.offsetDx <= dxActual) {
					if (Scoreboard.timeLeft > 0) {
						Scoreboard.addScore(this.target, this.weight);
						Battlefield.troops[this.target].timer.reset();
						Battlefield.troops[this.target].setFrame(4);
						Battlefield.troops[this.target].extraMode = 7;
						Scoreboard.lapPending = true;
					}

					this.finish();
				}
				break;
			}
			case 10:
				this.offsetDx = tx[this.target];
				this.offsetDy = ty[this.target];
				this.throwAngle = 192;
				this.aim(this.throwAngle, sx, sy);
				// Holding the unit, the fish pushes the unit's first physics node. Near the top
				// eighth of the band the velocity has more vertical and less horizontal push than
				// elsewhere, and rising above terrain.offset moves the fish to state 4.
				if (this.offsetDy
					< Battlefield.topEdge
					+ (Battlefield.bottomEdge - Battlefield.topEdge) / 8) {
					Battlefield.physics.setVelocity(Battlefield.troops[this.target].nodeIds[0], 2621440, -3932160);
				} else {
					Battlefield.physics.setVelocity(Battlefield.troops[this.target].nodeIds[0], 3932160, -1310720);
				}

				if (this.offsetDy < Battlefield.terrain.offset) {
					this.setState(4);
				}
				break;
			default:
				break;
		}

		return wasReady_;
	}

	/**
	 * Finds the 0..255 angle of the fish as seen from the unit's sx, sy, adds baseAngle, and sets
	 * up the landing arc through startAngle, gapX, gapY, arcBaseY and accumT. States 4, 6 and 10
	 * call it every frame, so state 9 starts from the values of the last such frame.
	 */
	private void aim(int baseAngle, int[] sx, int[] sy) {
		int diffX = this.offsetDx - sx[this.target];
		int diffY = this.offsetDy - sy[this.target];
		// When diffY is zero the tangent is the largest, so the search ends at the top of the
		// table.
		int absTan = 99999;
		if (diffY != 0) {
			// The tangent uses the 1024 scale of tanTable: diffX 10 and diffY 20 give 512.
			absTan = (diffX << 10) / diffY;
		}

		if (absTan < 0) {
			absTan = -absTan;
		}

		// Binary search of the tangent table for the angle
		int index = 0;
		int center = 32;
		int lo = 63;
		while (index < lo - 1) {
			if (absTan > Lookup.tanTable[center]) {
				index = center;
			} else {
				if (absTan >= Lookup.tanTable[center]) {
					break;
				}
				lo = center;
			}
			center = index + lo >> 1;
		}

		// The signs of diffX and diffY place the quarter angle in its quadrant, and & 0xff turns
		// 256 - 0 into 0.
		this.pathAngle = diffX >= 0
			? diffY >= 0 ? center : 128 - center
			: diffY < 0 ? center + 128 : 256 - center & 0xff;
		// For example, center 20 with both diffs negative gives 148, and adding baseAngle 192
		// wraps the sum to 84.
		this.pathAngle = (this.pathAngle + baseAngle) % 256;
		this.startAngle = this.pathAngle;
		this.pathAngle <<= 8;
		this.gapX = this.offsetDx
			-
			(Battlefield.troops[this.target].cursorX - this.wobbleAnim.getBoundsWidth() / 2);
		if (this.gapX == 0) {
			this.gapX = 1;
		}

		this.gapY = this.offsetDy - Battlefield.troops[this.target].cursorY;
		this.accumT = 0;
		this.arcBaseY = this.offsetDy;
	}

	/**
	 * State 7 is neither drawn nor scanned, so the fish stays out of play until init or setState
	 * changes its state.
	 */
	public final void finish() {
		this.wobbleAnim.releaseParts();
		this.setState(7);
	}

	/**
	 * Lets the fish go: its parts are freed, the angle is cleared, and it swims away in state 3
	 * before walking home.
	 */
	public final void drop() {
		this.wobbleAnim.releaseParts();
		this.timer = 0;
		if (this.direction == -1) {
			this.facing = 0;
		} else {
			this.facing = 1;
		}

		this.pathAngle = 0;
		this.wobbleAnim.setFrame(this.facing, 1, true);
		this.stateTime = 0;
		this.setState(3);
	}

	public final void paint(Graphics g, int cx, int cy, int screenW, int screenH) {
		if (rotate[this.state]) {
			// While hooked, the fish is drawn at the unit's first physics node, converted from
			// fixed point.
			if (this.state == 6 || this.state == 10) {
				this.offsetDx
					= FixedPoint.toInt(Battlefield.physics.posX[Battlefield.troops[this.target].nodeIds[0]]);
				this.offsetDy
					= FixedPoint.toInt(Battlefield.physics.posY[Battlefield.troops[this.target].nodeIds[0]]);
			}

			int x = this.offsetDx - cx;
			int y = this.offsetDy - cy;
			// The part count serves as the culling margin on both axes.
			int rx = this.wobbleAnim.getPartCount();
			int ry = this.wobbleAnim.getPartCount();
			// The angle is static on AnimSprite, so it is set only for this fish and cleared again
			// after drawing.
			if (this.pathAngle != 0) {
				AnimSprite.setAngle(this.pathAngle);
			}

			this.wobbleAnim.setFrame(this.facing, 1, true);
			if (!this.wobbleAnim.isFinished()) {
				this.wobbleAnim.advanceOnce(this.stateTime);
			}

			int sx = ScreenHandler.scaleHalf(x);
			int sy = ScreenHandler.scaleHalf(y);
			if (sx + rx >= 0
				&& sx - rx < screenW
				&& sy + ry >= 0
				&& sy - ry < screenH) {
				this.wobbleAnim.paintAt(g, sx, sy);
			}

			if (this.state == 5) {
				// Anchor 33 is HCENTER | BOTTOM, which centres the "!" screenH / 32 above the
				// fish.
				Scoreboard.screen.drawString(
					g,
					"!",
					ScreenHandler.scaleHalf(x),
					ScreenHandler.scaleHalf(y) - (screenH >> 5),
					33);
			}

			if (this.pathAngle != 0) {
				AnimSprite.setAngle(0);
			}

			if (this.state == 9) {
				g.setClip(0, 0, screenW, screenH);
			}
		}
	}

	/**
	 * Also moves the fish to that point; state 0 walks back to it whenever alive is false.
	 */
	public final void setHome(int x, int y) {
		this.offsetDx = x;
		this.offsetDy = y;
		this.homeX = x;
		this.homeY = y;
	}

	/**
	 * The x ends are ordered so that startX <= endX, while the y ends keep their argument order.
	 * patrolTime must be positive because the random start phase uses it as a modulus.
	 */
	public final void setPatrol(int sx, int sy, int ex, int ey) {
		if (sx < ex) {
			this.startX = sx;
			this.endX = ex;
		} else {
			this.startX = ex;
			this.endX = sx;
		}

		this.startY = sy;
		this.endY = ey;
		this.patrolTime = Battlefield.scaleDelay(
			Math
				.abs(this.endX - this.startX)
				+ Math.abs(this.startY - this.endY));
		this.timer = Math.abs(random.nextInt()) % this.patrolTime;
		this.alive = true;
	}

	/**
	 * alive is cleared for every state except 0 and 8, so any chase, hold or fight makes the fish
	 * walk home before it patrols again.
	 */
	public final void setState(int s) {
		this.state = s;
		if (s != 0 && s != 8) {
			this.alive = false;
		}
	}

	/**
	 * After freeing the animations the list is dropped, and the next createAnimation starts a new
	 * one.
	 */
	public static void releaseAll() {
		if (activeProjectiles != null) {
			for (int i = 0; i < activeProjectiles.size(); ++i) {
				((AnimSprite) activeProjectiles.elementAt(i)).releaseFrames();
			}

			activeProjectiles = null;
		}
	}

	public static AnimSprite createAnimation(int[] sprites) {
		Segment[] frames = Resources.loadSegments(sprites);
		AnimSprite anim = new AnimSprite(frames, true);
		if (activeProjectiles == null) {
			activeProjectiles = new Vector();
		}

		activeProjectiles.addElement(anim);
		return anim;
	}
}
