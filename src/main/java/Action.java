/*
 * Pooled game actors (hero, two companions, foes, obstacles, doors, shots, drops and markers),
 * each reused through GameCanvas.activateActor and GameCanvas.deactivateActor. An actor is filled
 * either by load from a level record or by create/createEffect from code, and initState then gives
 * it its role, side and stats by type. Each tick update runs per-type AI or player input that
 * picks a mode and an action. setAction pulls the animation sequence and motion values from the
 * LogoPart in anim. checkCollisions then resolves hits through attackRoll, while steerAround,
 * moveOnTiles and clampPosition move the actor against obstacles, tile layer 2 and the map edges.
 * Static state shared by all actors holds the hero and companion references, scratch boxes, the
 * combo counter and the defeat slowdown that ends with taskFailed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Action {
	/**
	 * An id of -1 marks the actor as free; load refuses any actor whose id is 0 or more.
	 */
	public Action() {
		id = -1;
	}

	/**
	 * Binds a free actor to actorId and returns false if it is already bound. With spawnIndex >= 0
	 * it parses the level record at GameCanvas.actorOffsets[spawnIndex]: two skipped bytes, type,
	 * action, a 4-byte flag word (bit 0 flipX, bit 1 flipY), displayId, a byte whose half is the
	 * param count, 2-byte x and y in pixels, eight unread bytes, then the 2-byte params. A
	 * negative spawnIndex leaves type at -1 and anim null. id is assigned last, after the
	 * animation is set up.
	 */
	final boolean load(int actorId, int spawnIndex) {
		if (this.id >= 0) {
			return false;
		}
		this.spawnIndex = spawnIndex;
		// Clears what the previous occupant left (velocities, params, anim, isEffect) before the
		// record overwrites the rest.
		clearState();
		if (spawnIndex >= 0) {
			byte[] recordBytes = GameCanvas.levelData;
			int i = GameCanvas.actorOffsets[spawnIndex];
			byte[] data = recordBytes;
			Action self = this;
			i += 2;
			self.type = data[i++];
			self.action = data[i++];
			int flagValue = GameCanvas.readUnsigned(data, i, 4);
			i += 4;
			self.flipX = (flagValue & 1) != 0;
			self.flipY = (flagValue & 2) != 0;
			self.displayId = data[i++];
			int count;
			int p;
			if (self.displayId < 0) {
				// A negative display byte maps to 340 plus its magnitude, so -3 becomes 343.
				self.displayId = Math.abs(self.displayId) + 340;
			}
			// The stored byte is twice the param count, so 6 gives 3 params.
			count = data[i++] >> 1;
			self.params = new short[count];
			// Positions are kept in fixed point with 8 fraction bits: pixel 100 is stored as
			// 25600, and every box, draw and distance calculation shifts right by 8.
			self.xPos = GameCanvas.readUnsigned(data, i, 2) << 8;
			i += 2;
			self.yPos = GameCanvas.readUnsigned(data, i, 2) << 8;
			i += 2;
			i += 8;
			if (count > 0) {
				for (p = 0; p < count; p++) {
					self.params[p] = (short) GameCanvas.readUnsigned(data, i, 2);
					i += 2;
				}
			}
			// anim must be set before setAction, because setAction reads this set's sequences and
			// motion table.
			self.anim = GameCanvas.animationSets[self.type];
			self.setAction(self.action, true);
		} else {
			type = -1;
		}
		this.id = actorId;
		return true;
	}

	/**
	 * Frees the actor: clears flips and anim, returns false if it was already free, drops the
	 * static target reference when it points here, and sets id to -1.
	 */
	final boolean reset() {
		flipX = false;
		flipY = false;
		if (anim != null) {
			anim = null;
		}
		if (id < 0) {
			return false;
		}
		// Keeps the HUD target frame from showing an actor whose slot is being reused.
		if (target == this) {
			target = null;
		}
		id = -1;
		return true;
	}

	/**
	 * Takes a free actor from activateActor(-1, true), places it at the fixed-point position,
	 * gives it the animation set for its type, display layer 11 and no target, and starts action
	 * unless it is -1. The result is not an area effect, so its hits follow the single-hit rules
	 * in checkCollisions.
	 */
	static Action create(int type, int action, int xPos, int yPos, boolean flipX) {
		Action entry;
		(entry = GameCanvas.activateActor(-1, true)).xPos = xPos;
		entry.yPos = yPos;
		entry.type = type;
		entry.anim = GameCanvas.animationSets[type];
		entry.isEffect = false;
		entry.flipX = flipX;
		entry.displayId = 11;
		entry.targetSlot = -1;
		if (action != -1) {
			entry.setAction(action, true);
		}
		// initState runs last because it reads type and action (type 21 branches on action, type 8
		// overrides the position just set).
		entry.initState();
		return entry;
	}

	/**
	 * Same as create, but the actor counts as isEffect, which routes hits through the area-attack
	 * rules in checkCollisions.
	 */
	private static Action createEffect(int type, int action, int xPos, int yPos, boolean flipX, boolean effect) {
		Action entry;
		(entry = GameCanvas.activateActor(-1, true)).xPos = xPos;
		entry.yPos = yPos;
		entry.isEffect = true;
		entry.type = type;
		entry.anim = GameCanvas.animationSets[type];
		entry.flipX = flipX;
		entry.displayId = 11;
		entry.targetSlot = -1;
		if (action != -1) {
			entry.setAction(action, true);
		}
		entry.initState();
		return entry;
	}

	/**
	 * Releases the slot through GameCanvas.deactivateActor. With markSpawn set and spawnIndex
	 * above 0, it also sets bit 0x400 in the record's actorFlags, the same bit initState sets for
	 * type 10 actors and followPath sets when a keyframe removes one.
	 */
	private void despawn(boolean markSpawn) {
		GameCanvas.deactivateActor(id);
		if (markSpawn && spawnIndex > 0) {
			GameCanvas.actorFlags[spawnIndex] |= 0x400;
		}
	}

	/**
	 * Resets motion, timers, params, anim and isEffect, sets lifeTicks to 50 and displayId to -1,
	 * and returns true in every case.
	 */
	final boolean clearState() {
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
		displayId = -1;
		delay = 0;
		holdTicks = 0;
		index = 0;
		stepTimer = 0;
		lifeTicks = 50;
		leader = null;
		params = null;
		anim = null;
		isEffect = false;
		return true;
	}

	/**
	 * Fills box with a world rectangle in pixels as left, top, right, bottom. Kinds 0, 1 and any
	 * other value read four signed bytes from anim.boxes at frameIndex * 12 plus 0, 4 or 8,
	 * relative to the actor's origin; frame 3 reads bytes 36 to 39 for kind 0. Kind 2 instead
	 * copies the level rectangle stored for spawnIndex. Any exception, such as a null anim, is
	 * swallowed and leaves box partly or fully unchanged, so callers may see stale values.
	 */
	final short[] getBox(int kind, short[] box) {
		int offset = frameIndex * 12;
		try {
			if (kind != 2) {
				if (kind == 0) {
					System.arraycopy(anim.boxes, offset, scratchBytes, 0, 4);
				} else if (kind == 1) {
					System.arraycopy(anim.boxes, offset + 4, scratchBytes, 0, 4);
				} else {
					System.arraycopy(anim.boxes, offset + 8, scratchBytes, 0, 4);
				}
				box[0] = scratchBytes[0];
				box[1] = scratchBytes[1];
				box[2] = scratchBytes[2];
				box[3] = scratchBytes[3];
				// Kind 0 is never mirrored. For the other kinds a flip mirrors the edges around
				// the origin: left 2 and right 10 become left -10 and right -2, which keeps left
				// no greater than right.
				if (flipX) {
					if (kind != 0) {
						short tmp = box[0];
						box[0] = (short) -box[2];
						box[2] = (short) -tmp;
					}
				}
				if (flipY) {
					if (kind != 0) {
						short tmp = box[1];
						box[1] = (short) -box[3];
						box[3] = (short) -tmp;
					}
				}
				Codec.offsetBox(box, xPos >> 8, yPos >> 8);
			} else {
				// The level rectangle is copied as stored, without flip or position offset.
				System.arraycopy(GameCanvas.actorRects, spawnIndex << 2, box, 0, 4);
			}
		} catch (Exception exception) {
		}

		return box;
	}

	/**
	 * The body box with its top raised to bottom - 20, a 20-pixel strip at the feet that AI
	 * distances, target scoring and actor blocking compare. The kind argument is not read. It
	 * works in scratchBoxC and copies box.length entries, so box must hold at most four.
	 */
	private short[] getFootBox(int kind, short[] box) {
		getBox(0, scratchBoxC);
		scratchBoxC[1] = (short) (scratchBoxC[3] - 20);
		System.arraycopy(scratchBoxC, 0, box, 0, box.length);
		return box;
	}

	/**
	 * Starting a different action, or the same one with force set, restarts its sequence at step
	 * 0, loads the first frame and its duration, reloads the motion values and zeroes actionTicks.
	 * Without force the same action keeps running, so the per-tick calls with false in update
	 * don't restart walk cycles. An action of -1 only prints a message and then carries on.
	 */
	final void setAction(int action, boolean force) {
		if (action == -1) {
			System.out.println("Unnnnnnnnnnnnnndefinedddddddddddddd");
		}
		if (action == this.action && !force) {
			return;
		}
		animDone = false;
		this.action = action;
		sequenceIndex = 0;
		frameTimer = 0;
		loadFrame();
		loadActionParams();
		actionTicks = 0;
	}

	/**
	 * anim.actionMap maps the action to a row of four entries in anim.velocities: velX, velY,
	 * accelX, accelY, in that order, with both x values negated when flipX is set. Row 3 reads
	 * entries 12 to 15.
	 */
	private void loadActionParams() {
		byte b = anim.actionMap[action];
		accelY = (velY = 0);
		velY = anim.velocities[(b << 2) + 1];
		accelY = anim.velocities[(b << 2) + 3];
		accelX = (velX = 0);
		velX = anim.velocities[b << 2];
		if (flipX) {
			velX = -velX;
		}
		accelX = anim.velocities[(b << 2) + 2];
		if (flipX) {
			accelX = -accelX;
		}
	}

	/**
	 * Writes only the facing flag; motion already loaded keeps its sign until loadActionParams
	 * runs again, which is why callers follow a turn with setAction or loadActionParams.
	 */
	private void setFlipX(boolean b) {
		if (flipX == b) {
			return;
		}
		flipX = b;
	}

	/**
	 * Negates only the vertical pair: action 2 serves both up and down movement, and downward
	 * callers negate after loading its parameters.
	 */
	private void negateVelocity() {
		velY = -velY;
		accelY = -accelY;
	}

	/**
	 * Called from draw each time the frame may advance. frameTimer counts ticks on the current
	 * step; once it reaches frameDuration the sequence moves on. Stepping past
	 * anim.frameCounts[action] sets sequenceIndex to -1 and animDone and returns 0 without loading
	 * a frame. On the next call the step wraps to 0 and the sequence replays, while animDone stays
	 * true until setAction clears it.
	 */
	private int advanceFrame() {
		if (frameTimer >= 0) {
			frameTimer++;
		}
		if (frameTimer < frameDuration) {
			return frameIndex;
		}
		++sequenceIndex;
		try {
			if (sequenceIndex >= anim.frameCounts[action]) {
				sequenceIndex = -1;
				animDone = true;
				return 0;
			}
		} catch (Exception exception) {
		}

		frameTimer = 0;
		loadFrame();
		return frameIndex;
	}

	/**
	 * Each step is two bytes joined into 16 bits: the top 11 bits are the frame index and the low
	 * 5 bits the duration in ticks. Bytes 0x01 and 0x45 give 325, so frame 10 shown for 5 ticks.
	 */
	private void loadFrame() {
		int i = (anim.sequences[action][sequenceIndex << 1] << 8) + (anim.sequences[action][(sequenceIndex << 1) + 1] & 0xff);
		frameIndex = i >> 5;
		frameDuration = i & 0x1f;
	}

	/**
	 * Bonus types are drawn without the GameCanvas.viewX / viewY camera offset. The frame
	 * advances only when no level, slowdown or repaint hold applies. While paused, only actors
	 * accepted by isListedAction animate.
	 */
	final void draw(Graphics graphics) {
		try {
			// Type 21 actors only track the kill goal and have no drawing.
			if (type == 21) {
				return;
			}
			if (GameCanvas.isFoeType(this)) {
				if (!isEffect) {
					// An elite foe pulls the actor in its slot to its own position each draw;
					// checkCollisions deactivates that slot when the elite dies.
					if (stats.elite && slot != -1) {
						GameCanvas.slots[slot].xPos = xPos;
						GameCanvas.slots[slot].yPos = yPos;
					}
				}
			}
			if (GameCanvas.isPortraitType(type)) {
				anim.drawAnimFrame(0, frameIndex, xPos >> 8, yPos >> 8, flipX, flipY);
			} else {
				anim.drawAnimFrame(0, frameIndex, (xPos >> 8) - GameCanvas.viewX, (yPos >> 8) - GameCanvas.viewY, flipX, flipY);
			}
			drawTicks--;
			graphics.setClip(0, 0, 240, Layout.viewHeight);
			getBox(0, scratchBox);

			if (GameCanvas.isFoeType(this)) {
				if (!isEffect) {
					// Only the elite last struck by the hero's side shows its stats panel at (120,
					// 20).
					if (stats.elite && struckEliteId == id) {
						stats.drawInfo(graphics, 120, 20);
					}
				}
			}
			// On screens 9 and 10 actors are drawn but their frames never advance.
			if (GameCanvas.screenId == 9 || GameCanvas.screenId == 10) {
				return;
			}
			Action self = this;
			drawTicks = 0;
			if (Level.canAdvance() || isSlowdownHold() || GameCanvas.repaintNeeded || taskFailed) {
				return;
			}
			if (!GameCanvas.MainCanvas.isEnabled()) {
				advanceFrame();
				return;
			}
			if (!GameCanvas.MainCanvas.isListedAction(this)) {
				return;
			}
			advanceFrame();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Moves the actor along the keyframe list of its groupMember in the active group. Each
	 * keyframe is 8 bytes: group step, action, event index, x (2 bytes), y (2 bytes), then flags
	 * with bit 0 for flipX and bit 2 for removal. keyframe persists between calls as the search
	 * start. finished is static, so once any keyframe fires an event every path actor stops
	 * following until it is cleared.
	 */
	final void followPath() {
		if (finished) {
			return;
		}
		byte[] keyframes;
		int pathLength = (keyframes = GameCanvas.groupMemberKeyframes[GameCanvas.activeGroup][groupMember]).length / 8;
		int keyframeOffset;
		// Walks keyframe forward or back until groupStep sits on a keyframe or between it and the
		// next one. Past the last record's tick, it stops searching.
		while (true) {
			keyframeOffset = keyframe << 3;
			byte flags = keyframes[keyframeOffset + 7];
			if (GameCanvas.groupStep == (keyframes[keyframeOffset] & 0xff)) {
				// groupTimer advances three for each groupStep, and a keyframe's action is
				// applied only on a multiple of three. The same factor 3 scales the interpolation
				// below.
				if (GameCanvas.groupTimer % 3 == 0) {
					// Flag bit 2 removes the actor and marks its spawn record, ending the path.
					if ((flags & 4) != 0) {
						GameCanvas.deactivateActor(id);
						GameCanvas.actorFlags[spawnIndex] |= 0x400;
						return;
					}
					int action = keyframes[keyframeOffset + 1] & 0xff;
					flipX = (flags & 1) == 1;
					setFlipX(flipX);
					setAction(action, true);
					byte eventIndex;
					// A non-negative event index fires GameCanvas.runEvent once and freezes all
					// path following through finished.
					if ((eventIndex = keyframes[keyframeOffset + 2]) >= 0) {
						finished = true;
						GameCanvas.runEvent(eventIndex);
						return;
					}
				}
				break;
			}
			// Once the group step passes the last keyframe, the search stops and the position is
			// no longer interpolated unless a later keyframe exists.
			if (GameCanvas.groupStep > (keyframes[keyframes.length - 8] & 0xff)) {
				break;
			}
			if (GameCanvas.groupStep > (keyframes[keyframeOffset] & 0xff) && GameCanvas.groupStep < (keyframes[keyframeOffset + 8] & 0xff)) {
				break;
			}
			if (GameCanvas.groupStep < (keyframes[keyframeOffset] & 0xff)) {
				keyframe--;
				if (keyframe < 0) {
					keyframe = 0;
					return;
				}
				continue;
			}
			if (GameCanvas.groupStep >= (keyframes[keyframeOffset + 8] & 0xff)) {
				keyframe++;
			}
		}
		// Linear interpolation toward the next keyframe, in ticks of groupTimer. Keyframes at
		// steps 10 and 20 with x from 100 to 200 give span 30; at groupTimer 45 elapsed is 15 and
		// x is 100 + 100 * 15 / 30 = 150 pixels, stored as 150 << 8.
		if (keyframe < pathLength - 1) {
			short startX = GameCanvas.toShort(keyframes[keyframeOffset + 3], keyframes[keyframeOffset + 3 + 1]);
			short startY = GameCanvas.toShort(keyframes[keyframeOffset + 5], keyframes[keyframeOffset + 5 + 1]);
			short endX = GameCanvas.toShort(keyframes[keyframeOffset + 3 + 8], keyframes[keyframeOffset + 3 + 8 + 1]);
			short endY = GameCanvas.toShort(keyframes[keyframeOffset + 5 + 8], keyframes[keyframeOffset + 5 + 8 + 1]);
			int span = ((keyframes[keyframeOffset + 8] & 0xff) - (keyframes[keyframeOffset] & 0xff)) * 3;
			int elapsedTicks = GameCanvas.groupTimer - (keyframes[keyframeOffset] & 0xff) * 3;
			xPos = startX + (endX - startX) * elapsedTicks / span << 8;
			yPos = startY + (endY - startY) * elapsedTicks / span << 8;
		}
	}

	/**
	 * One game tick for this actor. After the hold checks it branches by type: 0 to 5 are AI foes,
	 * 6 and 9 AI companions, 7 breakable obstacles, 8 the player's hero, 11 a looping prop, 15 a
	 * door, 16 to 19 markers and shots, and 21 the kill-goal tracker. Within each actor branch a
	 * first switch decides input (AI keys or real keys) and a second turns that input and animDone
	 * into mode and action changes, before collision and movement run.
	 */
	final void update() {
		if (id == -1) {
			return;
		}
		// Both counters advance even on ticks where the actor is held and returns early.
		actionTicks++;
		lifeTicks++;
		Action self = this;
		// An actor runs normally when the task has not failed (or it is the hero), no refresh is
		// pending, and no advance or slowdown hold applies. Otherwise it returns only when
		// GameCanvas.mapNumber is nonzero.
		checkState: {
			if ((!taskFailed || self == hero) && !GameCanvas.needsRefresh) {
				self.drawTicks = 0;
				if (!Level.canAdvance() && !isSlowdownHold()) {
					break checkState;
				}
			}
			if (GameCanvas.mapNumber != 0) {
				return;
			}
		}
		switch (self.type) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5: {
				// With AI enabled, foes in modes 0 to 4 choose and chase a target by writing
				// synthetic keys; the mode switch below reads those keys as the hero's branch
				// reads real ones. While GameCanvas flag 1 is set, every foe is reset to idle with
				// no target.
				if (!self.isEffect) {
					Action me = self;
					if (Settings.aiEnabled) {
						if (!GameCanvas.isFlagSet(1)) {
							switch (me.mode) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 4: {
									int near = GameCanvas.activeHead;
									me.getFootBox(0, selfBox);
									// Candidates are scored by the area of the gap rectangle
									// between the two foot boxes, horizontal gap times vertical
									// gap; a gap of 30 by 10 scores 300 and the smallest absolute
									// score wins. Candidates 240 or more pixels away horizontally,
									// or more than 360 pixels lower, are skipped.
									int bestScore = 76800;
									if (me.targetSlot == -1) {
										// Enemies only pick the hero or a companion. A candidate
										// owned by this actor (a shot it fired) is skipped.
										while (near >= 0) {
											short nextNear = GameCanvas.nextActive[near];
											Action other = GameCanvas.slots[near];
											if ((hero != null && other.id == hero.id || companionTwo != null && other.id == companionTwo.id || companionOne != null && other.id == companionOne.id)
												&& !other.dead && other.ownerId != me.id && other != me) {
												int dx = other.xPos - me.xPos >> 8;
												int dy = other.yPos - me.yPos >> 8;
												if (Math.abs(dx) >= 240 || dy > 360) {
													near = nextNear;
													continue;
												}
												other.getFootBox(0, otherBox);
												int score;
												if (dx > 0) {
													if (dy > 0) {
														score = (otherBox[0] - selfBox[2]) * (otherBox[1] - selfBox[3]);
													} else {
														score = (otherBox[0] - selfBox[2]) * (selfBox[3] - otherBox[1]);
													}
												} else if (dy > 0) {
													score = (selfBox[0] - otherBox[2]) * (selfBox[3] - otherBox[1]);
												} else {
													score = (selfBox[0] - otherBox[2]) * (selfBox[1] - otherBox[3]);
												}
												if (Math.abs(score) < bestScore) {
													bestScore = Math.abs(score);
													me.targetSlot = near;
												}
											}
											near = nextNear;
										}
									}
									// Keys are cleared every tick, so an AI key press lasts only
									// the tick it is made.
									me.releaseAiKeys();
									Action target = null;
									if (me.targetSlot != -1) {
										target = GameCanvas.slots[me.targetSlot];
										// The first tick with a target spawns a type 16 marker at
										// the foe's body top; the marker follows it through leader
										// until its animation ends. targetAcquired stops repeats
										// until it is cleared.
										if (!me.targetAcquired) {
											Action src = me;
											me.getBox(0, scratchBox);
											Action marker;
											(marker = create(16, 0, src.xPos, scratchBox[1] << 8, src.flipX)).displayId = src.displayId;
											marker.leader = src;
											me.targetAcquired = true;
										}
									}
									if (target != null) {
										int dx = target.xPos - me.xPos >> 8;
										int dy = target.yPos - me.yPos >> 8;
										// A target 240 pixels or more away horizontally is
										// dropped, and break leaves the AI switch for this tick.
										if (Math.abs(dx) >= 240) {
											me.targetSlot = -1;
											me.targetAcquired = false;
											me.retreating = false;
											me.waiting = false;
											break;
										}
										target.getFootBox(0, selfBox);
										// Reach is the target's foot-box width plus this foe's
										// range horizontally, and the foot height minus 1
										// vertically. A 30-pixel-wide target and range 80 give
										// reachX 110; the 20-pixel foot strip gives reachY 19.
										int reachX = Math.abs(selfBox[2] - selfBox[0]) + me.range;
										int reachY = Math.abs(selfBox[3] - selfBox[1]) - 1;
										// A retreat reverses the current facing and steps that way
										// for one tick, then ends. Beyond reachX the target is
										// dropped; inside it the foe attacks instead. Key 4 heads
										// toward smaller x and key 8 toward larger.
										if (me.waiting || me.retreating) {
											if (me.retreating) {
												me.closeTicks = 0;
												if (Math.abs(dx) > 0) {
													if (!me.flipX) {
														me.setFlipX(true);
														me.pressMoveKey(4);
													} else {
														me.setFlipX(false);
														me.pressMoveKey(8);
													}
													if (Math.abs(dx) > reachX) {
														me.retreating = false;
														me.waiting = false;
														me.targetSlot = -1;
													} else {
														me.releaseAiKeys();
														me.pressAttackKey(512);
													}
												}
												me.retreating = false;
												break;
											}
											// While waiting the foe backs away inside reachX + 100
											// - range / 2; range 80 and reachX 110 give 170
											// pixels. Pressed against the map edge it gives up the
											// target. Closer than reachX - 10 for 10 ticks, it
											// turns toward the target and attacks. Outside the
											// band it stops waiting and plays action 15 in mode
											// 32.
											if (Math.abs(dx) <= reachX + (100 - (me.range >> 1))) {
												if (dx < 0) {
													me.setFlipX(false);
													me.pressMoveKey(8);
												} else {
													me.setFlipX(true);
													me.pressMoveKey(4);
												}
												if (me.clamped) {
													me.waiting = false;
													me.targetSlot = -1;
												}
												if (Math.abs(dx) < reachX - 10) {
													me.closeTicks++;
													if (me.closeTicks >= 10) {
														if (dx < 0) {
															me.setFlipX(true);
														} else {
															me.setFlipX(false);
														}
														me.releaseAiKeys();
														me.pressAttackKey(512);
													}
												}
												break;
											}
											me.waiting = false;
											me.targetSlot = -1;
											me.setAction(15, false);
											me.setMode(32);
										} else if (Math.abs(dx) <= reachX && Math.abs(dy) <= reachY) {
											if (Math.abs(dx) < reachX - 10) {
												if (dx < 0) {
													me.setFlipX(false);
													me.pressMoveKey(8);
												} else {
													me.setFlipX(true);
													me.pressMoveKey(4);
												}
												me.closeTicks++;
												if (me.closeTicks >= 10) {
													if (dx < 0) {
														me.setFlipX(true);
													} else {
														me.setFlipX(false);
													}
													me.releaseAiKeys();
													me.pressAttackKey(512);
												}
											} else {
												me.closeTicks = 0;
												if (me.targetSlot != -1) {
													if (dx > 0) {
														me.setFlipX(false);
													} else {
														me.setFlipX(true);
													}
													me.releaseAiKeys();
													me.pressAttackKey(512);
												}
											}
											if (me.clamped) {
												me.retreating = true;
											}
										} else {
											// Out of reach the horizontal gap is closed first and
											// the vertical gap only once x is within reach; key 1
											// moves toward smaller y.
											me.closeTicks = 0;
											if (Math.abs(dx) >= reachX) {
												if (dx < 0) {
													me.setFlipX(true);
													me.pressMoveKey(4);
												} else {
													me.setFlipX(false);
													me.pressMoveKey(8);
												}
											} else if (Math.abs(dy) > reachY) {
												if (dy < 0) {
													me.pressMoveKey(1);
												} else {
													me.pressMoveKey(2);
												}
											}
										}
									}
									break;
								}
								default:
									break;
							}
						} else {
							me.targetSlot = -1;
							me.targetAcquired = false;
							me.retreating = false;
							me.waiting = false;
							me.setAction(0, false);
							me.setMode(0);
							me.releaseAiKeys();
						}
					}
					// Keys become modes: 1 and 2 walk toward smaller and larger x, 3 and 4 move up
					// and down with action 2. 1049088 includes bit 512, the AI attack key. The
					// attack mode depends on type: 0 uses 34 and 2 uses 35 (both shooters), 1, 3
					// and 5 use plain mode 5, and 4 uses mode 6 with action 14.
					switch (me.mode) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
							if (me.hasAiKey(4) || me.hasMoveKey(4)) {
								me.setFlipX(true);
								me.setAction(1, false);
								me.loadActionParams();
								me.setMode(1);
							} else if (me.hasAiKey(8) || me.hasMoveKey(8)) {
								me.setFlipX(false);
								me.setAction(1, false);
								me.loadActionParams();
								me.setMode(2);
							} else if (me.hasAiKey(1) || me.hasMoveKey(1)) {
								if (me.mode != 3) {
									me.setAction(2, false);
									me.loadActionParams();
									me.setMode(3);
								}
							} else if (me.hasAiKey(2) || me.hasMoveKey(2)) {
								if (me.mode != 4) {
									me.setAction(2, false);
									me.loadActionParams();
									me.negateVelocity();
									me.setMode(4);
								}
							} else if (me.hasAiKey(1049088)) {
								switch (me.type) {
									case 0:
										me.setAction(13, false);
										me.setMode(34);
										break;
									case 1:
										me.setAction(13, false);
										me.setMode(5);
										break;
									case 2:
										me.setAction(13, false);
										me.setMode(35);
										break;
									case 3:
									case 5:
										me.setAction(13, false);
										me.setMode(5);
										break;
									case 4:
										Codec.randInt(1, 100);
										me.setAction(14, false);
										me.setMode(6);
										break;
									default:
										break;
								}
							} else {
								me.setAction(0, false);
								me.setMode(0);
							}
							break;
						// After a melee attack, resetAction plays action 15 in mode 32, and mode
						// 32 returns to idle when that animation ends.
						case 5:
							if (me.animDone) {
								me.resetAction();
							}
							break;
						// While the kind 1 attack box is non-empty (left differs from right), each
						// tick rolls randInt(0, 2) and spawns a ring of 12 shots on 0 or 2. An
						// empty attack box means the current frame has no active hit.
						case 6:
							if (me.type == 4) {
								if (me.animDone) {
									me.resetAction();
								} else {
									me.getBox(1, scratchBox);
									if (scratchBox[0] != scratchBox[2]) {
										int roll;
										if ((roll = Codec.randInt(0, 2)) == 0) {
											spawnRing(me);
										} else if (roll == 2) {
											spawnRing(me);
										}
									}
								}
							} else if (me.animDone) {
								me.resetAction();
							}
							break;
						case 8:
							if (me.animDone) {
								me.setAction(4, false);
								me.setMode(9);
							}
							break;
						case 9:
							if (me.animDone) {
								me.setAction(0, false);
								me.setMode(0);
							}
							break;
						// Death plays action 9 (set by checkCollisions), then action 5, then frees
						// the slot and marks the spawn record. Companions aiming at this foe are
						// cleared first so they don't keep a stale slot index.
						case 28:
							if (me.animDone) {
								if (me.action != 9) {
									if (companionOne != null) {
										if (companionOne.targetSlot != -1) {
											if (GameCanvas.slots[companionOne.targetSlot].id == me.id) {
												companionOne.targetSlot = -1;
											}
										}
									}
									if (companionTwo != null) {
										if (companionTwo.targetSlot != -1) {
											if (GameCanvas.slots[companionTwo.targetSlot].id == me.id) {
												companionTwo.targetSlot = -1;
											}
										}
									}
									me.despawn(true);
								} else {
									me.setAction(5, false);
								}
							}
							break;
						case 32:
							if (me.animDone) {
								me.setAction(0, false);
								me.setMode(0);
							}
							break;
						case 33:
							if (me.animDone) {
								me.resetAction();
							} else {
								me.getBox(1, scratchBox);
								if (scratchBox[0] != scratchBox[2]) {
								}
							}
							break;
						// Each finished attack re-rolls range between 80 and 20, which changes
						// both the keep distance and whether shots fire. With range other than 20,
						// a shot is spawned on every tick the sequence spends on step 1, then
						// moved onto the foe's position.
						case 34:
							if (me.animDone) {
								if (Codec.randInt(0, 1) == 0) {
									me.range = 80;
								} else {
									me.range = 20;
								}
								me.resetAction();
							} else if (me.range != 20 && me.sequenceIndex == 1) {
								Action shot;
								(shot = me.spawnProjectile(me, 17, 0)).xPos = me.xPos;
								shot.yPos = me.yPos;
							}
							break;
						case 35:
							if (me.animDone) {
								if (Codec.randInt(0, 1) == 0) {
									me.range = 80;
								} else {
									me.range = 20;
								}
								me.resetAction();
							} else if (me.range != 20 && me.sequenceIndex == 1) {
								Action shot;
								(shot = me.spawnProjectile(me, 17, 0)).xPos = me.xPos;
								shot.yPos = me.yPos;
							}
							break;
						// Mode 36 is the knockdown from listed hero actions and mode 37 the freeze
						// from type 19 shots; both end in idle with targeting cleared.
						case 36:
						case 37:
							if (me.animDone) {
								me.setMode(0);
								me.setAction(0, false);
								me.targetSlot = -1;
								me.retreating = false;
								me.waiting = false;
							}
							break;
						case 38:
							if (me.animDone) {
								me.resetAction();
							} else {
								me.getBox(1, scratchBox);
								if (scratchBox[0] != scratchBox[2]) {
									int roll;
									if ((roll = Codec.randInt(0, 3)) == 0) {
										spawnRing(me);
									} else if (roll == 2) {
										spawnRing(me);
									} else if (roll == 3) {
										spawnRing(me);
									}
								}
							}
							break;
						default:
							break;
					}
					// clamped is cleared before clampPosition runs, so the AI above reads last
					// tick's value. Order matters: hits are resolved before movement, and movement
					// before the edge clamp.
					me.clamped = false;
					me.checkCollisions();
					me.steerAround();
					me.clampPosition();
				}
				break;
			}
			case 6:
			case 9: {
				if (!self.isEffect) {
					Action me = self;
					if (!GameCanvas.isFlagSet(1)) {
						switch (me.mode) {
							case 0:
							case 1:
							case 2:
							case 3:
							case 4: {
								int near = GameCanvas.activeHead;
								me.getFootBox(0, selfBox);
								int bestScore = 76800;
								// Companions search for targets that canTarget accepts, skipping
								// type 7 obstacles, their own shots and anything 240 or more
								// pixels away horizontally or more than 320 pixels lower.
								if (me.targetSlot == -1 && !me.dead) {
									while (near >= 0) {
										short nextNear = GameCanvas.nextActive[near];
										Action candidate = GameCanvas.slots[near];
										if (me.canTarget(candidate) && candidate.type != 7 && candidate.ownerId != me.id && candidate != me) {
											int dx = candidate.xPos - me.xPos >> 8;
											int dy = candidate.yPos - me.yPos >> 8;
											if (Math.abs(dx) >= 240 || dy > 320) {
												near = nextNear;
												continue;
											}
											// skip a target the other companion is already attacking
											if (me == companionTwo) {
												// The skip applies only after this search has
												// already picked a candidate; resetting bestScore
												// lets any later candidate replace that pick.
												if (companionOne != null && companionOne.targetSlot == near && me.targetSlot != -1) {
													near = nextNear;
													bestScore = 76800;
													continue;
												}
											} else if (me == companionOne && companionTwo != null && companionTwo.targetSlot == near && me.targetSlot != -1) {
												near = nextNear;
												bestScore = 76800;
												continue;
											}
											candidate.getFootBox(0, otherBox);
											int score;
											if (dx > 0) {
												if (dy > 0) {
													score = (otherBox[0] - selfBox[2]) * (otherBox[1] - selfBox[3]);
												} else {
													score = (otherBox[0] - selfBox[2]) * (selfBox[3] - otherBox[1]);
												}
											} else if (dy > 0) {
												score = (selfBox[0] - otherBox[2]) * (selfBox[3] - otherBox[1]);
											} else {
												score = (selfBox[0] - otherBox[2]) * (selfBox[1] - otherBox[3]);
											}
											if (Math.abs(score) < bestScore) {
												bestScore = Math.abs(score);
												me.targetSlot = near;
											}
										}
										near = nextNear;
									}
								}
								me.releaseAiKeys();
								Action target;
								if (me.targetSlot != -1) {
									target = GameCanvas.slots[me.targetSlot];
								} else if (me == companionTwo) {
									if (Settings.secondHeroJoined && companionOne != null) {
										target = companionOne;
									} else {
										target = hero;
									}
								} else {
									target = hero;
								}
								if (target != null) {
									int dx = target.xPos - me.xPos >> 8;
									int dy = target.yPos - me.yPos >> 8;
									target.getFootBox(0, selfBox);
									int absW = Math.abs(selfBox[2] - selfBox[0]);
									int absH = Math.abs(selfBox[3] - selfBox[1]);
									// A party member being followed is never dropped for distance,
									// so companions keep following across the map.
									if (Math.abs(dx) >= 240 && !GameCanvas.isPartyType(target.type)) {
										me.targetSlot = -1;
										me.retreating = false;
										me.waiting = false;
										break;
									}
									// When following, the keep distance widens to three times the
									// width and five times the height: a 30 by 20 foot box gives
									// 90 by 100.
									if (me.targetSlot == -1) {
										absW += absW << 1;
										absH += absH << 2;
									}
									// Within the zone a companion backs off when closer than absW
									// - 10, otherwise faces its target. Outside it closes the
									// vertical gap before the horizontal one, the reverse of the
									// foes' order. Any target within range horizontally and absH
									// vertically triggers rollAction.
									if (!me.waiting && !me.retreating) {
										if (Math.abs(dx) <= absW && Math.abs(dy) <= absH) {
											if (Math.abs(dx) < absW - 10) {
												if (dx < 0) {
													me.setFlipX(false);
													me.pressMoveKey(8);
												} else {
													me.setFlipX(true);
													me.pressMoveKey(4);
												}
											} else if (me.targetSlot != -1) {
												if (dx > 0) {
													me.setFlipX(false);
												} else {
													me.setFlipX(true);
												}
											}
											// Stuck against the map edge, it turns around, may act
											// on its target and starts a retreat.
											if (me.clamped) {
												me.setFlipX(!me.flipX);
												if (me.targetSlot != -1) {
													me.releaseAiKeys();
													me.rollAction();
												}
												me.retreating = true;
											}
										} else if (Math.abs(dy) > absH) {
											if (dy < 0) {
												me.pressMoveKey(1);
											} else {
												me.pressMoveKey(2);
											}
										} else if (Math.abs(dx) > absW) {
											if (dx < 0) {
												me.setFlipX(true);
												me.pressMoveKey(4);
											} else {
												me.setFlipX(false);
												me.pressMoveKey(8);
											}
										}
										if (me.targetSlot != -1 && Math.abs(dx) <= me.range && Math.abs(dy) <= absH) {
											me.releaseAiKeys();
											me.rollAction();
										}
										break;
									}
									// A retreat keeps stepping in the facing direction until past
									// absW, where the target is dropped; it strikes back only when
									// the target itself is retreating or waiting and in range.
									if (me.retreating) {
										if (Math.abs(dx) > 0) {
											if (me.flipX) {
												me.setFlipX(true);
												me.pressMoveKey(4);
											} else {
												me.setFlipX(false);
												me.pressMoveKey(8);
											}
											if (Math.abs(dx) > absW) {
												me.retreating = false;
												me.waiting = false;
												me.targetSlot = -1;
											}
											if ((target.retreating || target.waiting) && Math.abs(dx) <= me.range && Math.abs(dy) <= absH) {
												me.releaseAiKeys();
												me.rollAction();
											}
										}
										break;
									}
									// While waiting it backs away inside absW + 100 - range / 2;
									// range 40 with absW 30 gives 110 pixels. If the target is not
									// retreating or waiting, the target is dropped once the gap
									// reaches range + 20.
									if (Math.abs(dx) <= absW + (100 - (me.range >> 1))) {
										if (dx < 0) {
											me.setFlipX(false);
											me.pressMoveKey(8);
										} else {
											me.setFlipX(true);
											me.pressMoveKey(4);
										}
										if (me.clamped) {
											me.waiting = false;
											me.retreating = true;
											me.targetSlot = -1;
										}
										if (!target.retreating && !target.waiting) {
											if (Math.abs(dx) >= me.range + 20) {
												me.waiting = false;
												me.targetSlot = -1;
											}
											break;
										}
										if (Math.abs(dx) <= me.range && Math.abs(dy) <= absH) {
											me.releaseAiKeys();
											me.rollAction();
										}
										break;
									}
									// Beyond the waiting band it gives up the target and plays
									// action 0 in mode 32 before idling.
									me.waiting = false;
									me.targetSlot = -1;
									me.setAction(0, false);
									me.setMode(32);
								}
								break;
							}
							default:
								break;
						}
					} else {
						me.targetSlot = -1;
						me.targetAcquired = false;
						me.retreating = false;
						me.waiting = false;
						me.setAction(0, false);
						me.setMode(0);
						me.releaseAiKeys();
					}
					// Unlike foes, companions restart walk actions only when entering the mode,
					// with force set so the motion values are reloaded.
					switch (me.mode) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
							if (me.hasAiKey(4) || me.hasMoveKey(4)) {
								if (me.mode != 1) {
									me.setFlipX(true);
									me.setAction(1, true);
									me.setMode(1);
								}
							} else if (me.hasAiKey(8) || me.hasMoveKey(8)) {
								if (me.mode != 2) {
									me.setFlipX(false);
									me.setAction(1, true);
									me.setMode(2);
								}
							} else if (me.hasAiKey(1) || me.hasMoveKey(1)) {
								if (me.mode != 3) {
									me.setAction(2, true);
									me.setMode(3);
								}
							} else if (me.hasAiKey(2) || me.hasMoveKey(2)) {
								if (me.mode != 4) {
									me.setAction(2, true);
									me.negateVelocity();
									me.setMode(4);
								}
							} else if (me.hasAiKey(1049088)) {
								me.performAttack();
							} else {
								me.setAction(0, false);
								me.setMode(0);
							}
							break;
						case 5:
							if (me.animDone) {
								if (me.type == 6) {
									me.range = 40;
									// Range 90 makes the next performAttack summon. This requires
									// the first roll to hit 0, MP covering skillMpCosts[0] percent of
									// mpLimit, and a second roll under 20.
									if (Codec.randInt(0, 5) == 0) {
										if (me.stats.mp >= me.stats.mpLimit * me.stats.skillMpCosts[0] / 100) {
											if (Codec.randInt(1, 100) < 20) {
												me.range = 90;
											} else {
												me.range = 40;
											}
										} else {
											me.range = 40;
										}
									} else {
										me.range = 40;
									}
								}
								// rollAction picks the next step, and may start another attack;
								// that attack reads the range just rolled.
								me.rollAction();
							}
							if (me.type == 9) {
								me.getBox(1, scratchBox);
								if (scratchBox[0] != scratchBox[2]) {
								}
							}
							break;
						case 8:
							if (me.animDone) {
								me.setAction(0, false);
								me.setMode(0);
							}
							break;
						case 9:
							if (me.animDone) {
								me.setAction(0, false);
								me.setMode(0);
							}
							break;
						// The summon animation runs to its end before rollAction chooses again.
						case 10:
							me.getBox(1, scratchBox);
							if (me.animDone) {
								me.rollAction();
							}
							break;
						// Companion death plays action 5 (set by checkCollisions), then 9, then
						// frees the slot without marking the spawn record and clears the static
						// reference and sets the matching gone flag on GameCanvas.
						case 28:
							if (me.animDone) {
								if (me.action == 5) {
									me.setAction(9, false);
								} else {
									me.despawn(false);
									if (me == companionOne) {
										GameCanvas.companionOneGone = true;
										companionOne = null;
									} else if (me == companionTwo) {
										companionTwo = null;
										GameCanvas.companionTwoGone = true;
									}
								}
							}
							break;
						case 32:
							if (me.animDone) {
								me.setAction(0, false);
								me.setMode(0);
							}
							break;
						default:
							break;
					}
					me.clamped = false;
					me.checkCollisions();
					me.steerAround();
					me.clampPosition();

					// hitCooldown counts down to 0. While it is nonzero, checkCollisions will
					// not hit this actor.
					me.hitCooldown--;
					if (me.hitCooldown < 0) {
						me.hitCooldown = 0;
					}
				} else {
					self.moveWithVelocity();
				}
				break;
			}
			// A destroyed obstacle (action 1, started by checkCollisions) is removed when its
			// animation ends, after companions aiming at it are cleared; its spawn record is
			// marked.
			case 7: {
				Action me = self;
				switch (self.action) {
					case 1:
						if (me.animDone) {
							if (companionOne != null) {
								if (companionOne.targetSlot != -1) {
									if (GameCanvas.slots[companionOne.targetSlot].id == me.id) {
										companionOne.targetSlot = -1;
									}
								}
							}
							if (companionTwo != null) {
								if (companionTwo.targetSlot != -1) {
									if (GameCanvas.slots[companionTwo.targetSlot].id == me.id) {
										companionTwo.targetSlot = -1;
									}
								}
							}
							me.despawn(true);
						}
						break;
					default:
						break;
				}
				break;
			}
			// The hero reads real input in modes 0 to 4: attack first, then quick slots, then
			// directions. Each direction mask contains the AI key bit for that direction (260 =
			// 256 + 4, 1032 = 1024 + 8, 65 = 64 + 1, 4098 = 4096 + 2). Holding 65536 with no
			// direction keeps the current mode instead of returning to idle.
			case 8: {
				if (!self.isEffect) {
					Action me = self;
					switch (self.mode) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
							if (me.dead) {
								break;
							}
							if (GameCanvas.isHeld(1049088)) {
								me.performAttack();
							} else if (GameCanvas.isHeld(32) | GameCanvas.hitTestArea(0, GameCanvas.quickSlotRects)) {
								GameCanvas.useSlot(me, 1);
							} else if (GameCanvas.isHeld(128) | GameCanvas.hitTestArea(1, GameCanvas.quickSlotRects)) {
								GameCanvas.useSlot(me, 3);
							} else if (GameCanvas.isHeld(2048) | GameCanvas.hitTestArea(2, GameCanvas.quickSlotRects)) {
								GameCanvas.useSlot(me, 7);
							} else if (GameCanvas.isHeld(8192) | GameCanvas.hitTestArea(3, GameCanvas.quickSlotRects)) {
								GameCanvas.useSlot(me, 9);
							} else if (GameCanvas.isHeld(16) | GameCanvas.hitTestArea(4, GameCanvas.quickSlotRects)) {
								GameCanvas.useSlot(me, 0);
							} else if (GameCanvas.isHeld(260) || GameCanvas.isPressed(260)) {
								// The walk action restarts only when the mode changes or the cycle
								// has ended, which passes force true so a finished cycle begins
								// again.
								if (me.mode != 1 || me.animDone) {
									if (!me.flipX) {
										me.setFlipX(true);
									}
									me.setAction(1, me.animDone);
									me.loadActionParams();
									me.setMode(1);
								}
							} else if (GameCanvas.isHeld(1032) || GameCanvas.isPressed(1032)) {
								if (me.mode != 2 || me.animDone) {
									if (me.flipX) {
										me.setFlipX(false);
									}
									me.setAction(1, me.animDone);
									me.loadActionParams();
									me.setMode(2);
								}
							} else if (GameCanvas.isHeld(65) || GameCanvas.isPressed(65)) {
								if (me.mode != 3 || me.animDone) {
									me.setAction(2, me.animDone);
									me.loadActionParams();
									me.setMode(3);
								}
							} else if (GameCanvas.isHeld(4098) || GameCanvas.isPressed(4098)) {
								if (me.mode != 4 || me.animDone) {
									me.setAction(2, me.animDone);
									me.loadActionParams();
									me.negateVelocity();
									me.setMode(4);
								}
							} else if (!GameCanvas.isHeld(65536)) {
								me.setAction(0, false);
								me.setMode(0);
							}
							break;
						case 5:
							// A finished attack opens a five-tick window (chainOpen) in which the
							// next attack continues at prevAction + 1. Action 38 ends the chain,
							// and action 35 runs straight into 36.
							if (me.animDone) {
								me.chainTicks = 0;
								me.chainOpen = !(me.action == 38);
								if (me.action == 35) {
									me.setAction(36, false);
									me.prevAction = me.action;
								} else {
									me.prevAction = me.action;
									// Holding attack when an attack ends continues the chain at
									// once, since chainOpen was just set; a chain runs 34, 35
									// straight into 36, then 37 and 38.
									if (GameCanvas.isHeld(1049088)) {
										me.performAttack();
									} else {
										me.setAction(0, false);
										me.setMode(0);
									}
								}
							}
							break;
						case 8:
							if (me.animDone) {
								me.setAction(0, false);
								me.setMode(0);
							}
							break;
						case 9:
							if (me.animDone) {
								me.setAction(0, false);
								me.setMode(0);
							}
							break;
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
							if (me.animDone) {
								// The summon for firstSkillLevel = a runs actions 39 + 2a to 40 + 2a.
								// For a = 1 that is 41 then 42.
								if (me.action < (40 + (me.stats.getFirstSkillLevel() << 1))) {
									me.setAction(me.action + 1, true);
								} else {
									me.setAction(0, false);
									me.setMode(0);
								}
							}

							// During the final summon action the hero gains flag 2, so
							// checkCollisions won't hit it. Each tick with an active attack box
							// spawns a type 8 effect at action 70 at the box's left edge and the
							// hero's y, owned by the hero and sharing its stats and side.
							if (me.action == (40 + (me.stats.getFirstSkillLevel() << 1))) {
								me.addFlags(2);
								me.getBox(1, scratchBox);
								if (scratchBox[0] != scratchBox[2]) {
									scratchBox[1] = (short) (me.yPos >> 8);
									Action entry;
									(entry = createEffect(8, 70, scratchBox[0] << 8, scratchBox[1] << 8, me.flipX, true)).ownerId = me.id;
									entry.stats = me.stats;
									entry.side = me.side;
									entry.isEffect = true;
								}
							}
							break;
						// Second-skill modes carry flags 2 and 32, so the hero can't be hit and
						// deals no hits itself. Each tick with an active attack box spawns two
						// type 19 shots 64 pixels (16384 >> 8) to the left and right, the right
						// one flipped; flag 16 makes them hit foes, and their hits freeze.
						case 16:
						case 17:
						case 18:
						case 19:
						case 20:
							if (me.animDone) {
								me.setAction(0, false);
								me.setMode(0);
							}
							me.getBox(1, scratchBox);
							if (scratchBox[0] != scratchBox[2]) {
								Action entry;
								Action src = me;
								(entry = create(19, 0, src.xPos - 16384, src.yPos, false)).stats = src.stats;
								entry.ownerId = src.id;
								entry.displayId = 20;
								entry.setModeFlags(16);
								entry.side = 0;
								(entry = create(19, 0, src.xPos + 16384, src.yPos, true)).stats = src.stats;
								entry.ownerId = src.id;
								entry.displayId = 20;
								entry.setModeFlags(16);
								entry.side = 0;
							}
							break;
						case 22:
						case 23:
						case 24:
						case 25:
						case 26:
							if (me.animDone) {
								// Clearing flag 32 lets each chained action deal hits. After
								// action 56 the hero stops and moves to 57 + thirdSkillLevel, then 62 +
								// thirdSkillLevel, then idle.
								if (me.action < 56) {
									me.flags &= ~32;
									me.setAction(me.action + 1, true);
								} else {
									me.accelX = 0;
									me.velX = 0;
									me.accelY = 0;
									me.velY = 0;
									if (me.action < 57) {
										me.setAction(57 + me.stats.getThirdSkillLevel(), true);
									} else if (me.action < 62) {
										me.setAction(62 + me.stats.getThirdSkillLevel(), true);
									} else {
										me.setAction(0, false);
										me.setMode(0);
									}
								}
							}
							// Action 54 ends as soon as its attack box becomes active, by setting
							// animDone; the next tick moves to 55.
							if (me.action == 54) {
								me.getBox(1, scratchBox);
								if (scratchBox[0] != scratchBox[2]) {
									me.animDone = true;
								}
								break;
							}
							// During 57 + thirdSkillLevel the direction input steers. Up and down move
							// vertically at the horizontal speed.
							if (me.action == 57 + me.stats.getThirdSkillLevel()) {
								if (GameCanvas.isHeld(260) || GameCanvas.isPressed(260)) {
									me.setFlipX(true);
									me.loadActionParams();
								} else if (GameCanvas.isHeld(1032) || GameCanvas.isPressed(1032)) {
									me.setFlipX(false);
									me.loadActionParams();
								} else if (GameCanvas.isHeld(65) || GameCanvas.isPressed(65)) {
									me.loadActionParams();
									me.velY = -Math.abs(me.velX);
								} else if (GameCanvas.isHeld(4098) || GameCanvas.isPressed(4098)) {
									me.loadActionParams();
									me.velY = -Math.abs(me.velX);
									me.negateVelocity();
								} else {
									me.accelX = 0;
									me.velX = 0;
									me.accelY = 0;
									me.velY = 0;
								}
							}
							break;
						case 28:
							if (me.animDone) {
								me.setAction(9, false);
							}
							// After the slowdown sets taskFailed, the hero lies in action 9 and
							// holding 1114624 queues stage (0, 0).
							if (taskFailed && me.action == 9 && GameCanvas.isHeld(1114624)) {
								GameCanvas.setPendingStage(0, 0);
							}
							break;
						// Mode 39 plays the revive action 81 from checkCollisions, then returns to
						// idle.
						case 39:
							if (me.animDone) {
								me.setAction(0, false);
								me.setMode(0);
							}
							break;
						default:
							break;
					}
					// chainTicks reaches 5 after five ticks, closing the window for continuing a
					// chain from idle.
					if (me.chainOpen) {
						me.chainTicks++;
						if (me.chainTicks >= 5) {
							me.chainOpen = false;
						}
					}
					// idleCount is zeroed by every hero hit in checkCollisions; 20 ticks without
					// one resets comboCount.
					if (++idleCount >= 20) {
						comboCount = 0;
					}
					// property 12 holds (action, flag) pairs
					for (short i = 0; i < GameCanvas.getProperty(12).length; i += 2) {
						if (me.action == GameCanvas.getProperty(12)[i]) {
							GameCanvas.markEvent((byte) GameCanvas.getProperty(12)[i + 1]);
						}
					}
					// The hero clamps before steering, the reverse of the AI order.
					me.clamped = false;
					me.checkCollisions();
					me.clampPosition();
					me.steerAround();
					me.hitCooldown--;
					if (me.hitCooldown < 0) {
						me.hitCooldown = 0;
					}
				} else {
					self.moveWithVelocity();
				}
				break;
			}
			// Setting the same action without force leaves it running; advanceFrame's wrap keeps
			// replaying it.
			case 11:
				switch (self.action) {
					case 0:
						if (self.animDone) {
							self.setAction(0, false);
						}
						break;
					default:
						break;
				}
				break;
			case 15: {
				short s;
				Action me = self;
				// params[5] names the spawn record this door links to. The door acts only while
				// that record is active (GameCanvas.actorSlotMap >= 0, activated when the hero
				// touches the door in probeCollision) and attack is held.
				if ((s = self.params[5]) >= 0 && GameCanvas.actorSlotMap[s] >= 0 && GameCanvas.isHeld(1049088)) {
					// At the configured start position the door moves to the next position, resets
					// the joined heroes, clears the entries, recreates the heroes and saves slot
					// 0.
					if (Settings.state == 0 && GameCanvas.mapNumber == Settings.startPos[0] && GameCanvas.subLevelIndex == Settings.startPos[1] - 1) {
						GameCanvas.setPendingStage(Settings.nextPos[0], Settings.nextPos[1] - 1);
						Settings.thirdHeroJoined = false;
						Settings.secondHeroJoined = false;
						GameCanvas.entries.removeAllElements();
						GameCanvas.createHeroes((short) 1);
						GameCanvas.saveSlot(0);
						break;
					}
					if (GameCanvas.activeTask != null) {
						// Half the map width in pixels: 60 columns of 16 pixels give 480. A door
						// in the right half steps the task forward and enters the hero at (44,
						// 182) facing larger x; in the left half it steps back and enters at (445,
						// 182) facing smaller x. A cleared level shows screen 46 instead.
						int widthLimit = GameCanvas.layerCols[0] << 4 >> 1;
						if (me.xPos > widthLimit << 8) {
							if (Level.isCleared()) {
								GameCanvas.activeTask.computeStars();
								GameCanvas.changeScreen(46);
							} else {
								GameCanvas.activeTask.stepForward();
								// heroEntryX, heroEntryY and dirty are read once by the hero's
								// initState as spawn position and facing.
								GameCanvas.heroEntryX = 44;
								GameCanvas.heroEntryY = 182;
								GameCanvas.dirty = false;
							}
						} else if (Level.isCleared()) {
							GameCanvas.activeTask.computeStars();
							GameCanvas.changeScreen(46);
						} else {
							GameCanvas.activeTask.stepBack();
							GameCanvas.heroEntryX = 445;
							GameCanvas.heroEntryY = 182;
							GameCanvas.dirty = true;
						}
					}
				}
				break;
			}
			case 16:
			case 17:
			case 18:
			case 19: {
				Action me = self;
				switch (self.type) {
					case 16:
						// The marker sits on the leader's body top and is freed with its
						// animation.
						if (me.leader != null) {
							me.leader.getBox(0, scratchBox);
							me.xPos = me.leader.xPos;
							me.yPos = scratchBox[1] << 8;
						}
						if (me.animDone) {
							me.leader = null;
							me.despawn(false);
						}
						break;
					case 17:
						// A type 17 shot plays actions 0, 1 and 2 and is freed when action 2 ends.
						switch (me.action) {
							case 0:
								if (me.animDone) {
									me.setAction(1, false);
								}
								break;
							case 1:
								if (me.animDone) {
									me.setAction(2, false);
								}
								break;
							case 2:
								if (me.animDone) {
									me.despawn(false);
								}
								break;
							default:
								break;
						}
						me.checkCollisions();
						// Here accelX and accelY act as the per-tick displacement and velX and
						// velY as its per-tick change, both starting from the values
						// loadActionParams loaded; a displacement of 256 growing by 64 moves 1,
						// 1.25, 1.5 pixels on successive ticks.
						me.xPos += me.accelX;
						me.yPos += me.accelY;
						me.accelX += me.velX;
						me.accelY += me.velY;
						break;
					case 18:
						switch (me.action) {
							case 0:
								if (me.animDone) {
									me.setAction(1, false);
								}
								break;
							case 1:
								// Stays until the frozen actor leaves mode 37.
								if (GameCanvas.slots[me.ownerId].mode != 37) {
									me.despawn(false);
								}
								break;
							default:
								break;
						}
						break;
					case 19:
						if (me.animDone) {
							me.despawn(false);
						}
						me.checkCollisions();
						me.xPos += me.accelX;
						me.yPos += me.accelY;
						me.accelX += me.velX;
						me.accelY += me.velY;
						break;
					default:
						break;
				}
				break;
			}
			case 21: {
				Action me = self;
				switch (self.action) {
					case 0:
						// Fires while the level is cleared, the kill goal is met or a scene runs.
						// It runs every such tick; the bit 8 test keeps records from being flagged
						// twice.
						if (Level.isCleared() || kills >= killGoal || GameCanvas.sceneRunning) {
							if (GameCanvas.activeTask != null) {
								GameCanvas.activeTask.setSwitch(GameCanvas.subLevelIndex + 1);
							}
							if (companionTwo != null) {
								companionTwo.targetSlot = -1;
							}
							if (companionOne != null) {
								companionOne.targetSlot = -1;
							}
							// params[1] to params[4] name spawn records. Step state 1 flags only
							// records whose rectangle starts in the right half of the map, 2 only
							// those in the left half, 0 all of them.
							for (byte b = 0; b < 4; b++) {
								short i = me.params[b + 1];
								byte stepState = 0;
								if (GameCanvas.activeTask != null) {
									stepState = GameCanvas.activeTask.getStepState();
								}
								if (i >= 0) {
									if ((GameCanvas.actorFlags[i] & 8) == 0) {
										GameCanvas.readActorRect(i, scratchBox);
										int widthLimit = GameCanvas.layerCols[0] << 4 >> 1;
										if (stepState == 1) {
											if (scratchBox[0] > widthLimit) {
												GameCanvas.actorFlags[i] |= 8;
											}
										} else if (stepState == 2) {
											if (scratchBox[0] < widthLimit) {
												GameCanvas.actorFlags[i] |= 8;
											}
										} else if (stepState == 0) {
											GameCanvas.actorFlags[i] |= 8;
										}
									}
								}
							}
						}
						break;
					default:
						break;
				}
				break;
			}
			default:
				break;
		}
		Action me = self;
		switch (self.type) {
			case 8:
				// GameCanvas property 29[0] counts tables starting at property 30; each holds an
				// action then pairs of sequence step and flashColors index. A table {40, 2, 1}
				// flashes with color 1 when the hero is at step 2 of action 40; drawFlash paints
				// it once.
				for (byte i = 0; i < GameCanvas.getProperty(29)[0]; i++) {
					if (me.action == GameCanvas.getProperty(30 + i)[0]) {
						for (byte k = 1; k < GameCanvas.getProperty(30 + i).length; k += 2) {
							if (me.sequenceIndex == GameCanvas.getProperty(30 + i)[k]) {
								flashColor = GameCanvas.getProperty(30 + i)[k + 1];
								flashPending = true;
								break;
							}
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Gives the actor its role after create or load. When GameCanvas.needsRefresh is set, only the
	 * sprite sheet is assigned and all combat state is kept. Otherwise flags, keys, side,
	 * targeting and ownership are reset, then each type sets its side, range, stats and static
	 * references.
	 */
	public final void initState() {
		if (type != -1) {
			if (type < LogoPart.values.length) {
				anim.sheetIndex = LogoPart.values[type];
			}
			Action me = this;
			if (!GameCanvas.needsRefresh) {
				me.flags = 0;
				me.releaseAiKeys();
				me.side = -1;
				me.hitMask = 0;
				me.targetSlot = -1;
				me.ownerId = -1;
				me.hitCooldown = 0;
				me.waiting = false;
				me.invulnerable = false;
				me.dead = false;
				me.targetAcquired = false;
				me.leader = null;
				me.drop = null;
				me.slot = -1;
				// Foe level is the task's foe base level plus the task index plus 1: base 3 and
				// index 2 give level 6. Without an active task, foes are level 1.
				int baseLevel = 0;
				if (GameCanvas.activeTask != null) {
					baseLevel = GameCanvas.activeTask.getFoeBaseLevel() + GameCanvas.activeTask.index;
				}
				switch (me.type) {
					case 0:
						me.side = 1;
						me.range = 80;
						me.stats = new Fighter((short) (baseLevel + 1), me.range, me);
						me.setMode(0);
						return;
					case 1:
					case 3:
					case 4:
					case 5:
						me.side = 1;
						me.stats = new Fighter((short) (baseLevel + 1), (short) 20, me);
						me.setMode(0);
						me.range = 20;
						return;
					case 2:
						if (Codec.randInt(0, 1) == 0) {
							me.range = 80;
						} else {
							me.range = 20;
						}
						me.side = 1;
						me.stats = new Fighter((short) (baseLevel + 1), me.range, me);
						me.setMode(0);
						return;
					case 6:
					case 9:
						if (!me.isEffect) {
							Action src = me;
							if (me.type == 9) {
								companionOne = src;
								src.range = 80;
							} else if (src.type == 6) {
								companionTwo = src;
								src.range = 40;
							}
							src.setMode(0);
							src.chainOpen = false;
							src.chainTicks = 0;
							me.side = 0;
							// At the configured start position the companion is marked invulnerable, so
							// attackRoll never lowers its hp.
							if (Settings.state == 0 && GameCanvas.mapNumber == Settings.startPos[0] && GameCanvas.subLevelIndex == Settings.startPos[1] - 1) {
								me.invulnerable = true;
								return;
							}
						}
						break;
					case 7:
						me.setModeFlags(4);
						me.stats = new Fighter((short) 0, (short) 0);
						me.side = 1;
						return;
					case 8:
						if (!me.isEffect) {
							Action src = me;
							hero = src;
							// The entry position is consumed once, then reset to -1 so later
							// initState calls keep the position set by create or load.
							if (GameCanvas.heroEntryX != -1) {
								src.xPos = GameCanvas.heroEntryX << 8;
								GameCanvas.heroEntryX = -1;
							}
							if (GameCanvas.heroEntryY != -1) {
								src.yPos = GameCanvas.heroEntryY << 8;
								GameCanvas.heroEntryY = -1;
							}
							// dirty chooses the hero's initial facing; the door code sets it true
							// when entering from the right.
							src.flipX = GameCanvas.dirty;
							src.side = 0;
							src.setMode(0);
							src.chainOpen = false;
							src.chainTicks = 0;
							if (Settings.state == 0 && GameCanvas.mapNumber == Settings.startPos[0] && GameCanvas.subLevelIndex == Settings.startPos[1] - 1) {
								me.invulnerable = true;
								return;
							}
						}
						break;
					case 10:
						// Only one path-locked actor is active. The previous one is released by
						// setting its groupMember to -1.
						GameCanvas.sceneRunning = true;
						if (GameCanvas.activeEntity != null && GameCanvas.activeEntity != me) {
							GameCanvas.activeEntity.groupMember = -1;
						}
						GameCanvas.activeGroup = GameCanvas.findGroupOf(me.spawnIndex);
						GameCanvas.groupActorId = me.spawnIndex;
						GameCanvas.activeEntity = me;
						GameCanvas.groupStep = -1;
						GameCanvas.actorFlags[me.spawnIndex] |= 0x400;
						return;
					case 13:
						return;
					case 14:
						me.displayId = 341;
						break;
					case 21: {
						Action src = me;
						me.displayId = 15;
						switch (src.action) {
							case 0:
								kills = 0;
								// params[0] of the kill-goal record is the number of foe kills
								// needed; kills restarts at 0.
								killGoal = src.params[0];
								break;
							default:
								break;
						}
						return;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Replaces all flags with modeFlagTable[mode], so flags added since the last mode change (such
	 * as flag 2 after a hit) last only until the next one. mode must be within 0 to 39.
	 */
	final void setMode(int mode) {
		this.mode = mode;
		setModeFlags(modeFlagTable[this.mode]);
	}

	private void setModeFlags(int i) {
		flags = 0;
		addFlags(i);
	}

	private void addFlags(int i) {
		flags |= i;
	}

	/**
	 * Flag bits as used here: 1 blocks movement and hits on the actor, 2 makes it unhittable, 8
	 * and 16 mark shots aimed at the party or at foes, and 32 stops the actor from dealing hits.
	 */
	private boolean hasFlag(int i) {
		if ((flags & i) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Type 6 treats range 90 as a pending summon, type 8 advances the hero's attack chain, and
	 * type 9 summons on a 30 percent roll when MP allows; anything else is a plain attack in mode
	 * 5.
	 */
	private void performAttack() {
		int useSkill = 0;
		// MP costs are a percentage of mpLimit: mpLimit 200 with skillMpCosts[0] 15 costs 30.
		short mp = stats.mp;
		short mpLimit = stats.mpLimit;
		switch (type) {
			case 6:
				// Without enough MP the pending summon becomes a plain attack. Either way a second
				// roll decides whether the next attack is also a summon.
				if (range == 90) {
					if (mp >= mpLimit * stats.skillMpCosts[0] / 100) {
						stats.mp -= mpLimit * stats.skillMpCosts[0] / 100;
						summon();
					} else {
						setAction(13, false);
						setMode(5);
					}
					if (Codec.randInt(1, 100) < 20) {
						range = 90;
						return;
					}
					range = 40;
					return;
				}
				setAction(13, false);
				setMode(5);
				break;
			case 8:
				// With the chain window closed the chain restarts at 34; otherwise it continues
				// one past the last finished action.
				if (!chainOpen) {
					setAction(34, false);
				} else if (prevAction != 38) {
					setAction(prevAction + 1, false);
				}
				setMode(5);
				return;
			case 9:
				// Type 9 pays MP only when the roll succeeds.
				if (mp >= mpLimit * stats.skillMpCosts[0] / 100 && Codec.randInt(1, 100) < 30) {
					useSkill = 1;
					stats.mp -= mpLimit * stats.skillMpCosts[0] / 100;
				}
				if (useSkill != 0) {
					summon();
					return;
				}
				setAction(13, false);
				setMode(5);
				return;
			default:
				break;
		}
	}

	/**
	 * Types 6 and 9 start action 14 + firstSkillLevel in mode 10; their MP is taken by
	 * performAttack. The hero pays here, and with too little MP nothing happens.
	 */
	final void summon() {
		short mp = stats.mp;
		switch (type) {
			case 6:
				setAction(14 + stats.getFirstSkillLevel(), false);
				setMode(10);
				break;
			case 8:
				// The hero's cost grows with firstSkillLevel: cost 10 with firstSkillLevel 2 needs 30 MP.
				if (mp >= stats.skillMpCosts[0] * (stats.getFirstSkillLevel() + 1)) {
					setAction(39 + (stats.getFirstSkillLevel() << 1), false);
					setMode(10 + stats.getFirstSkillLevel());
					stats.mp -= stats.skillMpCosts[0] * (stats.getFirstSkillLevel() + 1);
					return;
				}
				break;
			case 9:
				setAction(14 + stats.getFirstSkillLevel(), false);
				setMode(10);
				return;
			default:
				break;
		}
	}

	/**
	 * With enough MP starts action 49 + secondSkillLevel in mode 16 + secondSkillLevel and deducts
	 * the cost; secondSkillLevel 2 gives action 51 and mode 18. With too little MP nothing
	 * changes.
	 */
	final void castSecondSkill() {
		short mp = stats.mp;
		switch (type) {
			case 8:
				if (mp >= stats.skillMpCosts[1] * (stats.getFirstSkillLevel() + 1)) {
					setAction(49 + stats.getSecondSkillLevel(), false);
					setMode(16 + stats.getSecondSkillLevel());
					stats.mp -= stats.skillMpCosts[1] * (stats.getFirstSkillLevel() + 1);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Starts the dash at action 54; the mode 22 to 26 handler then runs 54, 55, 56, 57 +
	 * thirdSkillLevel, 62 + thirdSkillLevel and idle.
	 */
	final void castThirdSkill() {
		short mp = stats.mp;
		switch (type) {
			case 8:
				if (mp >= stats.skillMpCosts[2] * (stats.getFirstSkillLevel() + 1)) {
					setAction(54, false);
					setMode(22 + stats.getThirdSkillLevel());
					stats.mp -= stats.skillMpCosts[2] * (stats.getFirstSkillLevel() + 1);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Spawns 12 type 17 shots from the three rows of four offsets, with x offsets mirrored when
	 * the source faces smaller x.
	 */
	private static void spawnRing(Action src) {
		for (byte i = 0; i < ringOffsets.length; ++i) {
			for (byte j = 0; j < ringOffsets[i].length; ++j) {
				int dir = 1;
				if (src.flipX) {
					dir = -1;
				}
				Action entry;
				(entry = create(17,
					0,
					src.xPos + dir * (ringOffsets[i][j][0] << 8),
					src.yPos + (ringOffsets[i][j][1] << 8),
					src.flipX)).stats = src.stats;
				entry.ownerId = src.id;
				entry.side = src.side;
				// Each shot's displayId is shifted by its y offset, so offsets of -31 to +31
				// spread the ring's layers around the source's.
				entry.displayId = src.displayId + ringOffsets[i][j][1];
				// Side 1 shots get flag 8 and hit the party; all others get flag 16 and hit foes.
				if (entry.side == 1) {
					entry.setModeFlags(8);
				} else {
					entry.setModeFlags(16);
				}
			}
		}
	}

	/**
	 * The drop's action is the item's icon.
	 */
	static Action spawnDrop(Action src, Item dropItem) {
		Action entry;
		(entry = create(20, dropItem.icon, src.xPos, src.yPos, false)).drop = new Item(dropItem);
		entry.displayId = src.displayId;
		return entry;
	}

	/**
	 * Keeps the body box inside layerCols × 16 by layerRows × 16 pixels, moving by the overshoot.
	 * A right edge at 490 on a 480-wide map pulls xPos back by 10 << 8.
	 */
	private void clampPosition() {
		getBox(0, scratchBox);
		if (scratchBox[0] < 0) {
			xPos += 0 - scratchBox[0] << 8;
			clamped = true;
		} else {
			if (scratchBox[2] > GameCanvas.layerCols[0] << 4) {
				xPos -= scratchBox[2] - (GameCanvas.layerCols[0] << 4) << 8;
				clamped = true;
			}
		}
		if (scratchBox[1] < 0) {
			yPos += 0 - scratchBox[1] << 8;
			clamped = true;
		} else {
			if (scratchBox[3] > GameCanvas.layerRows[0] << 4) {
				yPos -= scratchBox[3] - (GameCanvas.layerRows[0] << 4) << 8;
				clamped = true;
			}
		}
	}

	/**
	 * Clears waiting and plays action 15 in mode 32, which idles when the animation ends.
	 */
	private void resetAction() {
		waiting = false;
		setAction(15, false);
		setMode(32);
	}

	/**
	 * Only sets dead; nothing here clears it.
	 */
	final void markDead() {
		if (stats.hp <= 0) {
			dead = true;
		}
	}

	/**
	 * With a target, a roll under 40 pauses in mode 32, 40 to 89 attacks, 90 to 99 idles and
	 * starts waiting, and 100 or more changes nothing. Without a target it always pauses.
	 */
	private void rollAction() {
		waiting = false;
		if (targetSlot != -1) {
			int roll;
			if ((roll = Codec.randInt(0, 100)) < 40) {
				setAction(0, false);
				setMode(32);
			} else if (roll >= 90) {
				if (roll < 100) {
					setMode(0);
					setAction(0, false);
					waiting = true;
				}
			} else {
				performAttack();
			}
		} else {
			setAction(0, false);
			setMode(32);
		}
	}

	/**
	 * Rejects actors that are not depth sorted unless they carry shot flag 8 or 16. Party members
	 * and foe-seeking shots accept foe types; other actors accept party types. Any type listed in
	 * MainCanvas.singleActionIds, or any actor on the opposite side, also passes, which is how
	 * party members reach type 7 obstacles with side 1.
	 */
	private boolean canTarget(Action other) {
		if (!GameCanvas.isDepthSorted(other)) {
			if (!other.hasFlag(8)) {
				if (!other.hasFlag(16)) {
					return false;
				}
			}
		}
		if (this == hero || this == companionOne || this == companionTwo || side == 0 && hasFlag(16)) {
			if (GameCanvas.isFoeType(other)) {
				return true;
			}
		} else if (hasFlag(8)) {
			for (byte b = 0; b < GameCanvas.partyTypes.length; b++) {
				if (other.type == GameCanvas.partyTypes[b]) {
					return true;
				}
			}
		} else {
			for (byte b = 0; b < GameCanvas.partyTypes.length; b++) {
				if (other.type == GameCanvas.partyTypes[b]) {
					return true;
				}
			}
		}
		for (byte b = 0; b < GameCanvas.MainCanvas.singleActionIds.length; b++) {
			if (other.type == GameCanvas.MainCanvas.singleActionIds[b]) {
				return true;
			}
		}
		if (side == 0) {
			if (other.side == 1) {
				return true;
			}
		} else if (side == 1) {
			if (other.side == 0) {
				return true;
			}
		}
		return false;
	}

	private void releaseAiKeys() {
		aiKeys = 0;
		aiMoveKeys = 0;
	}

	/**
	 * Sets bit 512 whatever i is; every caller passes 512.
	 */
	private void pressAttackKey(int i) {
		aiKeys |= 512;
	}

	private void pressMoveKey(int i) {
		aiMoveKeys |= i;
	}

	private boolean hasAiKey(int i) {
		if ((aiKeys & i) != 0) {
			return true;
		}
		return false;
	}

	private boolean hasMoveKey(int i) {
		if ((aiMoveKeys & i) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Flags given by setMode: modes 10 to 15, 28, 38 and 39 get 2 (unhittable), and modes 16 to 27
	 * get 34, which adds 32 (deals no hits).
	 */
	private static int[] modeFlagTable = new int[40];
	static {
		modeFlagTable[0] = 0;
		modeFlagTable[1] = 0;
		modeFlagTable[2] = 0;
		modeFlagTable[3] = 0;
		modeFlagTable[4] = 0;

		modeFlagTable[5] = 0;
		modeFlagTable[6] = 0;
		modeFlagTable[7] = 0;
		modeFlagTable[8] = 0;
		modeFlagTable[9] = 0;

		modeFlagTable[10] = 2;
		modeFlagTable[11] = 2;
		modeFlagTable[12] = 2;
		modeFlagTable[13] = 2;
		modeFlagTable[14] = 2;

		modeFlagTable[15] = 2;
		modeFlagTable[16] = 34;
		modeFlagTable[17] = 34;
		modeFlagTable[18] = 34;
		modeFlagTable[19] = 34;

		modeFlagTable[20] = 34;
		modeFlagTable[21] = 34;
		modeFlagTable[22] = 34;
		modeFlagTable[23] = 34;
		modeFlagTable[24] = 34;

		modeFlagTable[25] = 34;
		modeFlagTable[26] = 34;
		modeFlagTable[27] = 34;
		modeFlagTable[28] = 2;
		modeFlagTable[29] = 0;

		modeFlagTable[30] = 0;
		modeFlagTable[31] = 0;
		modeFlagTable[32] = 0;
		modeFlagTable[33] = 0;
		modeFlagTable[34] = 0;

		modeFlagTable[35] = 0;
		modeFlagTable[36] = 0;
		modeFlagTable[37] = 0;
		modeFlagTable[38] = 2;
		modeFlagTable[39] = 2;
	}

	/**
	 * moveOnTiles and pushOut use velX and velY as scratch; the saved pair lets them restore the
	 * loaded motion afterwards.
	 */
	private void saveVelocity() {
		savedVelX = velX;
		savedVelY = velY;
	}

	private void applyVelocity() {
		xPos += velX;
		yPos += velY;
	}

	private void restoreVelocity() {
		velX = savedVelX;
		velY = savedVelY;
	}

	/**
	 * Moves on one axis per tick: horizontal motion is checked first, so with nonzero velX the
	 * vertical part is never applied. A clear five-tile window ahead lets the full velocity apply;
	 * a solid cell hands over to pushOut.
	 */
	private void moveOnTiles() {
		saveVelocity();
		getBox(0, scratchBox);
		scanStart = -1;
		// Flag 1 keeps the actor in place.
		if (!hasFlag(1)) {
			if (movingLeft()) {
				int result;
				if ((result = scanTilesAhead(scratchBox, 1)) == -1) {
					applyVelocity();
				} else if (result == 10) {
					pushOut(1);
				}
			} else if (movingRight()) {
				int result;
				if ((result = scanTilesAhead(scratchBox, 2)) == -1) {
					applyVelocity();
				} else if (result == 10) {
					pushOut(2);
				}
			} else if (movingUp()) {
				int result;
				if ((result = scanTilesAheadVertical(scratchBox, 3)) == -1) {
					applyVelocity();
				} else if (result == 10) {
					pushOutVertical(3);
				}
			} else if (movingDown()) {
				int result;
				if ((result = scanTilesAheadVertical(scratchBox, 4)) == -1) {
					applyVelocity();
				} else if (result == 10) {
					pushOutVertical(4);
				}
			}
		}
		restoreVelocity();
	}

	private boolean movingLeft() {
		if (velX < 0) {
			return true;
		}
		return false;
	}

	private boolean movingRight() {
		if (velX > 0) {
			return true;
		}
		return false;
	}

	private boolean movingUp() {
		if (velY < 0) {
			return true;
		}
		return false;
	}

	private boolean movingDown() {
		if (velY > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Rows of five cells, all starting at -1 for empty.
	 */
	private static void allocTileGrid(int rows) {
		tileGrid = new byte[rows][5];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < 5; j++) {
				tileGrid[i][j] = -1;
			}
		}
	}

	/**
	 * Scans five tile columns ahead of the leading edge over the rows covered by the 20-pixel foot
	 * strip (5120 is 20 << 8). Cells of tile layer 2 that are 0 or more are solid, and columns
	 * below 0 count as solid with value 15. A box left at 37 moving toward smaller x starts at
	 * column 2 and reaches -1 and -2, so it returns 10; -1 means nothing solid.
	 */
	private int scanTilesAhead(short[] box, int dir) {
		int col;
		if (dir == 1) {
			col = box[0] < 0 ? -1 : (box[0] / 16);
		} else {
			if (dir == 2) {
				col = box[2] < 0 ? -1 : (box[2] / 16);
			} else {
				return -1;
			}
		}
		// yPos at 100 pixels gives rows 5 (from 80) to 6, two grid rows.
		int rowStart = (yPos - 5120) < 0 ? -1 : ((yPos - 5120) >> 8) / 16;
		int rowEnd;
		int rowCount = ((rowEnd = yPos >> 8) / 16) - rowStart + 1;
		allocTileGrid(rowCount);
		int tileCol = col;
		scanStart = col;
		int found = 0;
		for (int r = 0; r < rowCount; r++) {
			for (int c = 0; c < 5; c++) {
				if (dir == 1) {
					tileCol = scanStart - c;
				} else if (dir == 2) {
					tileCol = scanStart + c;
				}
				if (tileCol < 0) {
					tileGrid[r][c] = 15;
					found = 1;
				} else {
					int tile;
					if ((tile = GameCanvas.tileIndexOf(tileCol, rowStart + r)) >= 0) {
						tile = GameCanvas.layerCells[2][tile];
					}
					if (tile >= 0) {
						tileGrid[r][c] = (byte) tile;
						found = 1;
					}
				}
			}
		}
		if (found != 0) {
			return 10;
		}
		return -1;
	}

	/**
	 * Consumes the velocity in 3840-unit steps (15 pixels) while at least 16 pixels remain,
	 * otherwise uses the full saved velocity once. The destination tile column is turned into an
	 * offset in tileGrid; a solid cell snaps the edge one pixel clear of that tile. With no solid
	 * cell on the last pass the full velocity is applied.
	 */
	private void pushOut(int dir) {
		int blocked = 0;
		for (int k = 0; k < 5; k++) {
			int delta;
			if (Math.abs(velX >> 8) >= 16) {
				if (dir == 1) {
					velX += 16 * 240;
					delta = -16 * 240;
				} else {
					velX -= 16 * 240;
					delta = 16 * 240;
				}
			} else {
				blocked = 1;
				restoreVelocity();
				delta = velX;
			}
			int row;
			int col;
			if (dir == 1) {
				row = (scratchBox[0] + (delta >> 8)) / 16;
				col = scanStart - row;
			} else {
				col = (row = (scratchBox[2] + (delta >> 8)) / 16) - scanStart;
			}
			for (int r = 0; r < tileGrid.length; r++) {
				if (col < 0) {
					return;
				} else if (tileGrid[r][col] != -1) {
					if (dir == 1) {
						// Puts the left edge at (row + 1) * 16 + 1: a left edge at 37 hitting
						// column 1 moves by 4 to 33.
						xPos -= scratchBox[0] - (row + 1 << 4) - 1 << 8;
					} else {
						// Puts the right edge at row * 16 - 1, one pixel short of the tile.
						xPos += (row << 4) - scratchBox[2] - 1 << 8;
					}
					return;
				} else if (r == tileGrid.length - 1 && blocked != 0) {
					restoreVelocity();
					applyVelocity();
					return;
				}
			}
		}
	}

	/**
	 * Same as scanTilesAhead, but grid rows run across the box's columns and columns run through
	 * tile rows.
	 */
	private int scanTilesAheadVertical(short[] box, int dir) {
		int col = box[0] < 0 ? -1 : box[0] / 16;
		int colB = box[2] < 0 ? -1 : box[2] / 16;
		int row;
		if (dir == 3) {
			row = (yPos - 5120) < 0 ? -1 : ((yPos - 5120) >> 8) / 16;
		} else {
			if (dir == 4) {
				row = box[3] < 0 ? -1 : box[3] / 16;
			} else {
				return -1;
			}
		}
		int rowCount = colB - col + 1;
		allocTileGrid(rowCount);
		int tileRow = row;
		scanStart = row;
		int found = 0;
		for (int r = 0; r < rowCount; r++) {
			for (int c = 0; c < 5; c++) {
				if (dir == 3) {
					tileRow = scanStart - c;
				} else if (dir == 4) {
					tileRow = scanStart + c;
				}
				if (tileRow < 0) {
					tileGrid[r][c] = 15;
					found = 1;
				} else {
					int tile;
					if ((tile = GameCanvas.tileIndexOf(col + r, tileRow)) >= 0) {
						tile = GameCanvas.layerCells[2][tile];
					}
					if (tile >= 0) {
						tileGrid[r][c] = (byte) tile;
						found = 1;
					}
				}
			}
		}
		if (found != 0) {
			return 10;
		}
		return -1;
	}

	/**
	 * Same stepping as pushOut on the vertical axis. Upward, origRow is the top of the foot strip,
	 * which ends at (row + 1) * 16 + 1; downward, the box bottom ends at row * 16 - 1.
	 */
	private void pushOutVertical(int dir) {
		int origRow = (yPos - 5120) >> 8;
		int blocked = 0;
		for (int k = 0; k < 5; k++) {
			int delta;
			if (Math.abs(velY >> 8) >= 16) {
				if (dir == 3) {
					velY += 16 * 240;
					delta = -16 * 240;
				} else {
					velY -= 16 * 240;
					delta = 16 * 240;
				}
			} else {
				blocked = 1;
				restoreVelocity();
				delta = velY;
			}
			int row;
			int col;
			if (dir == 3) {
				row = (origRow + (delta >> 8)) / 16;
				col = scanStart - row;
			} else {
				col = (row = (scratchBox[3] + (delta >> 8)) / 16) - scanStart;
			}
			for (int r = 0; r < tileGrid.length; r++) {
				if (tileGrid[r][col] != -1) {
					if (dir == 3) {
						yPos -= origRow - (row + 1 << 4) - 1 << 8;
					} else {
						yPos += (row << 4) - scratchBox[3] - 1 << 8;
					}
					return;
				}
				if (r == tileGrid.length - 1 && blocked != 0) {
					restoreVelocity();
					applyVelocity();
					return;
				}
			}
		}
	}

	/**
	 * Tests the move against obstacle actors before tiles: with nothing in the way moveOnTiles
	 * runs, and when an obstacle blocks, probeCollision has already placed the actor and no tile
	 * move happens this tick.
	 */
	private void steerAround() {
		byte result;
		saveVelocity();
		getFootBox(0, selfBox);
		if (!hasFlag(1)) {
			if (movingLeft()) {
				if ((result = probeCollision(selfBox, 1, true)) == 0) {
					moveOnTiles();
				} else if (result == 1) {
					return;
				}
			} else if (movingRight()) {
				if ((result = probeCollision(selfBox, 2, true)) == 0) {
					moveOnTiles();
				} else if (result == 1) {
					return;
				}
			} else if (movingUp()) {
				if ((result = probeCollision(selfBox, 3, true)) == 0) {
					moveOnTiles();
				} else if (result == 1) {
					return;
				}
			} else if (movingDown() && (result = probeCollision(selfBox, 4, true)) == 0) {
				moveOnTiles();
			}
		}
	}

	/**
	 * Grows box along the motion and tests it against every active actor. Type 7 obstacles push
	 * this actor flush against them, taking the deepest overlap; slide (walking modes 1 to 4 only)
	 * then sidesteps around it along the other axis. Overlaps with other actors trigger the hero's
	 * pickups and door links. Returns 1 when an obstacle blocked the move, otherwise 0.
	 */
	private byte probeCollision(short[] box, int dir, boolean slide) {
		if (mode <= 0 || mode > 4) {
			slide = false;
		}
		short[] probe;
		(probe = new short[box.length])[0] = box[0];
		probe[1] = box[1];
		probe[2] = box[2];
		probe[3] = box[3];
		if (dir == 1) {
			probe[0] += velX >> 8;
		} else if (dir == 2) {
			probe[2] += velX >> 8;
		} else if (dir == 3) {
			probe[1] += velY >> 8;
		} else if (dir == 4) {
			probe[3] += velY >> 8;
		}
		if (probe[0] > probe[2]) {
			short tmp = probe[0];
			probe[0] = probe[2];
			probe[2] = tmp;
		}
		// Half this actor's body width, used to place it flush beside an obstacle.
		getBox(0, scratchBoxB);
		int half = Math.abs(scratchBoxB[2] - scratchBoxB[0]) >> 1;
		int near = GameCanvas.activeHead;
		int best = 0;
		int hitDelta = -789;
		while (near >= 0) {
			short nextNear = GameCanvas.nextActive[near];
			Action other = GameCanvas.slots[near];
			near = nextNear;
			// Drops are tested with their full body box, all other actors with their foot strip.
			if (other.type == 20) {
				selfBox = other.getBox(0, selfBox);
			} else {
				selfBox = other.getFootBox(0, selfBox);
			}
			if (Codec.intersects(probe, selfBox)) {
				if (other != this && other.type == 7) {
					if (dir == 1) {
						if (Math.abs(hitDelta = probe[0] - selfBox[2]) > best) {
							best = Math.abs(hitDelta);
							// Places the body center half a width plus three pixels right of the
							// obstacle's right edge.
							xPos = selfBox[2] + half + 1 + 2 << 8;
							// Sidesteps toward the nearer vertical end: above the obstacle's
							// middle the actor turns to walk up, otherwise down, then probes once
							// more without sliding so the recursion stops after one level.
							if (slide) {
								byte result;
								getFootBox(0, otherBox);
								if (yPos < selfBox[1] + (selfBox[3] - selfBox[1] >> 1) << 8) {
									if (mode != 3) {
										setAction(2, false);
										setMode(3);
									}
									result = probeCollision(otherBox, 3, false);
								} else {
									if (mode != 4) {
										setAction(2, false);
										negateVelocity();
										setMode(4);
									}
									result = probeCollision(otherBox, 4, false);
								}
								if (result == 0) {
									moveOnTiles();
								}
							}
						}
						continue;
					}
					if (dir == 2) {
						if (Math.abs(hitDelta = probe[2] - selfBox[0]) > best) {
							best = Math.abs(hitDelta);
							xPos = selfBox[0] - half << 8;
							if (slide) {
								byte result;
								getFootBox(0, otherBox);
								if (yPos < selfBox[1] + (selfBox[3] - selfBox[1] >> 1) << 8) {
									if (mode != 3) {
										setAction(2, false);
										setMode(3);
									}
									result = probeCollision(otherBox, 3, false);
								} else {
									if (mode != 4) {
										setAction(2, false);
										negateVelocity();
										setMode(4);
									}
									result = probeCollision(otherBox, 4, false);
								}
								if (result == 0) {
									moveOnTiles();
								}
							}
						}
						continue;
					}
					if (dir == 3) {
						if (Math.abs(hitDelta = probe[1] - selfBox[3]) > best) {
							best = Math.abs(hitDelta);
							// The foot strip is 20 pixels tall, so yPos sits 21 pixels below the
							// obstacle's bottom edge.
							yPos = selfBox[3] + 20 + 1 << 8;
							if (slide) {
								byte result;
								getFootBox(0, otherBox);
								if (xPos < selfBox[0] + (selfBox[2] - selfBox[0] >> 1) << 8) {
									if (mode != 1) {
										setFlipX(true);
										setAction(1, false);
										setMode(1);
									}
									result = probeCollision(otherBox, 1, false);
								} else {
									if (mode != 2) {
										setFlipX(false);
										setAction(1, false);
										setMode(2);
									}
									result = probeCollision(otherBox, 2, false);
								}
								if (result == 0) {
									moveOnTiles();
								}
							}
						}
						continue;
					}
					if (dir == 4 && Math.abs(hitDelta = probe[3] - selfBox[1]) > best) {
						best = Math.abs(hitDelta);
						yPos = selfBox[1] - 1 << 8;
						if (slide) {
							byte result;
							getFootBox(0, otherBox);
							if (xPos < selfBox[0] + (selfBox[2] - selfBox[0] >> 1) << 8) {
								if (mode != 1) {
									setFlipX(true);
									setAction(1, false);
									setMode(1);
								}
								result = probeCollision(otherBox, 1, false);
							} else {
								if (mode != 2) {
									setFlipX(false);
									setAction(1, false);
									setMode(2);
								}
								result = probeCollision(otherBox, 2, false);
							}
							if (result == 0) {
								moveOnTiles();
							}
						}
					}
					continue;
				}
				Action hitter = other;
				// Only the hero's overlaps are tracked, so a later probe can notice when it leaves
				// a door's area.
				if (this == hero) {
					hitter.tracked = true;
					switch (hitter.type) {
						case 15: {
							short s;
							if ((s = hitter.params[5]) >= 0 && GameCanvas.actorSlotMap[s] < 0) {
								GameCanvas.activateActor(s, false);
							}
							break;
						}
						case 20:
							// A full bag tab shows a bubble at (120, 160) and leaves the drop in
							// place.
							if (GameCanvas.isTabFull(GameCanvas.bagTabOfType(hitter.drop.type))) {
								Bubble bubble = new Bubble((short) 120, (short) 160);
								GameCanvas.effects.addElement(bubble);
								break;
							}
							GameCanvas.addToBag(hitter.drop);
							hitter.despawn(false);
							break;
						default:
							break;
					}
					if (GameCanvas.activeTask != null) {
						GameCanvas.activeTask.checkTrigger(hitter);
					}
				}
				continue;
			}
			Action hitter = other;
			// Leaving a tracked door deactivates its linked actor; other tracked actors keep the
			// mark.
			if (this == hero && hitter.tracked) {
				switch (hitter.type) {
					case 15: {
						hitter.tracked = false;
						short s;
						if ((s = hitter.params[5]) >= 0 && GameCanvas.actorSlotMap[s] >= 0) {
							GameCanvas.deactivateActor(GameCanvas.actorSlotMap[s]);
						}
						continue;
					}
					default:
						continue;
				}
			}
		}
		// hitDelta keeps its initial value only when no obstacle overlapped.
		if (hitDelta != -789) {
			return 1;
		}
		return 0;
	}

	/**
	 * The shot starts at the first two entries of the shared scratchBox, faces as this actor does,
	 * and shares the source's stats and side; the projectileType and projectileAction arguments
	 * are not read.
	 */
	private Action spawnProjectile(Action src, int projectileType, int projectileAction) {
		Action entry;
		(entry = createEffect(17,
			0,
			scratchBox[0] << 8,
			scratchBox[1] << 8,
			flipX, true)).ownerId = src.id;
		entry.stats = src.stats;
		entry.side = src.side;
		return entry;
	}

	/**
	 * Drives type 8 effects: they hit what they touch, free themselves when the animation ends,
	 * and move with the accumulating motion used by the shot types.
	 */
	private void moveWithVelocity() {
		switch (type) {
			case 8: {
				Action self = this;
				isEffect = true;
				self.checkCollisions();
				if (self.animDone) {
					self.despawn(false);
				}
				self.xPos += self.accelX;
				self.yPos += self.accelY;
				self.accelX += self.velX;
				self.accelY += self.velY;
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Tests this actor's attack box (kind 1) against the body box (kind 0) of every active actor
	 * and applies damage, reactions, kills and combo counting.
	 */
	private void checkCollisions() {
		getBox(1, scratchBoxB);
		int near = GameCanvas.activeHead;
		int hit = 0;
		short nextNear;
		for (; near >= 0; near = nextNear) {
			nextNear = GameCanvas.nextActive[near];
			Action other = GameCanvas.slots[near];
			// A shot never hits its owner nor the owner its shot, and a target with hitCooldown
			// left is skipped.
			if (canTarget(other) && other.ownerId != id && ownerId != other.id && other != this && other.hitCooldown == 0) {
				int dy = Math.abs(yPos - other.yPos) >> 8;
				// Actors more than 20 pixels apart in y are on different depth lanes and can't
				// touch, except for type 19 freeze shots.
				if (!other.hasFlag(2) && !hasFlag(32) && !other.hasFlag(1) && (dy < 20 || type == 19)) {
					other.getBox(0, scratchBox);
					int overlap;
					if (scratchBox[0] != scratchBox[2] || scratchBox[1] != scratchBox[3]) {
						getBox(1, scratchBoxB);
						if ((scratchBoxB[0] != scratchBoxB[2] || scratchBoxB[1] != scratchBoxB[3]) && scratchBoxB[0] < scratchBox[2] && scratchBoxB[1] < scratchBox[3]
							&& scratchBoxB[2] > scratchBox[0] && scratchBoxB[3] > scratchBox[1]) {
							overlap = 1;
						} else {
							overlap = 0;
						}
					} else {
						overlap = 0;
					}
					if (overlap != 0) {
						// Only hits by the hero, its shots or area effects, on actors other than
						// the companions, count toward the combo below.
						if ((this == hero || ownerId == hero.id || isEffect) && other != companionTwo && other != companionOne) {
							hit = 1;
						}
						other.hitCooldown = 0;
						if (type == 8) {
							// Hero actions listed in GameCanvas property 9 shake the screen on
							// contact.
							for (byte b = 0; b < GameCanvas.getProperty(9).length; b++) {
								if (action == GameCanvas.getProperty(9)[b]) {
									GameCanvas.shake();
								}
							}
						}
						if (!other.isEffect && !other.dead && !taskFailed) {
							// area attacks hit each target only once
							if (isEffect || hasFlag(8)) {
								if ((hitMask & 1 << other.id) != 0) {
									continue;
								}
							}
							switch (other.type) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
									// Foes take hits only from attackers not on side 1.
									if (side != 1) {
										other.stats.resetTickCounter();
										ActorList.addActor(other.stats);
										if (this == hero || ownerId == hero.id) {
											target = other;
										}
										// A surviving foe turns to face the attacker and drops its
										// target.
										if (!attackRoll(this, other)) {
											if (other.stats.elite) {
												struckEliteId = other.id;
											}
											if (xPos - other.xPos < 0) {
												other.setFlipX(true);
											} else {
												other.setFlipX(false);
											}
											other.targetSlot = -1;
											int hitAction = action;
											int found = 0;
											// Attacks whose action is listed in GameCanvas
											// property 10 knock the foe down (mode 36); others
											// start the hit reaction unless it is frozen or
											// already reacting.
											for (byte b = 0; b < GameCanvas.getProperty(10).length; b++) {
												if (hitAction == GameCanvas.getProperty(10)[b]) {
													found = 1;
													break;
												}
											}
											if (found != 0) {
												other.setMode(36);
												other.setAction(9, false);
											} else if (other.mode != 37 && other.mode != 8) {
												other.setMode(8);
												other.setAction(3, false);
											}
											// A type 19 hit freezes the foe in mode 37 with action
											// 16 and a type 18 marker at its box center; the frame
											// is held 9 * 2 * (secondSkillLevel + 1) << 1 ticks.
											if (type == 19 && other.mode != 37) {
												other.getBox(0, scratchBox);
												Action entry;
												(entry = create(18, 0, scratchBox[0] + (scratchBox[2] - scratchBox[0] >> 1) << 8,
													scratchBox[1] + (scratchBox[3] - scratchBox[1] >> 1) << 8, false)).ownerId = other.id;
												entry.displayId = other.displayId + 1;
												other.setMode(37);
												other.setAction(16, false);
												// The freeze lasts 9 * 2 * (secondSkillLevel + 1) << 1
												// ticks: 36 at secondSkillLevel 0 and 72 at 1.
												other.frameDuration = 9 * (2 * (stats.secondSkillLevel + 1)) << 1;
											}
										} else if (other.mode != 28) {
											// Mode 28 plays the death sequence; the mode check
											// keeps a foe already dying from being killed twice.
											other.setMode(28);
											other.setAction(9, true);
											Level.onFoeKilled(GameCanvas.activeTask, other);
											clearTargetsOf(other.id);
											// Kill totals count only the hero's own hits and hits
											// from shots the hero owns.
											if (type == 8 || type == 8 && isEffect || ownerId == hero.id) {
												if (other.stats.elite) {
													Level.eliteKills++;
												} else {
													Level.foeKills++;
												}
											}
											if (other.stats.elite && other.slot != -1) {
												GameCanvas.deactivateActor(other.slot);
											}
										}
										if (!isEffect && !hasFlag(8)) {
											break;
										}
										addHitMask(1 << other.id);
									}
									break;
								case 6:
								case 8:
								case 9:
									// Party members take hits only from attackers not on side 0,
									// never once the level is cleared, and companions already dead
									// are skipped.
									if (side != 0 && !Level.isCleared() && (!other.dead || other.type != 9 && other.type != 6)) {
										if (attackRoll(this, other)) {
											other.setMode(28);
											other.setAction(5, false);
											other.targetSlot = -1;
											other.dead = true;
											clearTargetsOf(other.id);
											if (other == hero) {
												// a revive item brings the hero back, otherwise the slowdown starts
												int revived = 0;
												for (byte b = 0; b < GameCanvas.quickSlotDigits.length; b++) {
													// quickSlotPairs holds pairs of (flag, entry id + 1). A
													// zero id is empty, and entries no longer found are
													// cleared.
													if (GameCanvas.quickSlotPairs[(b << 1) + 1] == 0) {
														continue;
													}
													int entryId = GameCanvas.quickSlotPairs[(b << 1) + 1] - 1;
													if (GameCanvas.quickSlotPairs[b << 1] != 1) {
														continue;
													}
													Cell entry;
													if ((entry = GameCanvas.findEntryById(entryId)) == null) {
														GameCanvas.quickSlotPairs[b << 1] = 0;
														GameCanvas.quickSlotPairs[(b << 1) + 1] = 0;
														continue;
													}
													if (entry.item.type != 2) {
														continue;
													}
													revived = 1;
													entry.count--;
													if (entry.count <= 0) {
														GameCanvas.removeFromBag(entry.item);
													}
													break;
												}
												if (revived != 0) {
													// Revives with full hp and MP.
													other.stats.hp = other.stats.hpLimit;
													other.stats.mp = other.stats.mpLimit;
													other.setMode(39);
													other.dead = false;
													other.setAction(81, false);
												} else {
													GameCanvas.markEvent((byte) 1);
													// Without a revive item, the slowdown sequence restarts
													// and pauses actors (see isSlowdownHold).
													resetSlowdown();
													slowdownOn = true;
												}
											}
										} else {
											// A hit on the hero ends the combo. A second hit
											// during the reaction escalates from mode 8 to mode 9.
											if (other == hero) {
												comboCount = 0;
											}
											if (other.mode == 8) {
												other.setMode(9);
												other.setAction(4, false);
											} else {
												other.setMode(8);
												other.setAction(3, false);
											}
											// Flag 2 and a hitCooldown of 10 give ten ticks
											// without further hits; update counts hitCooldown
											// down, and the flag lasts until the next setMode.
											other.addFlags(2);
											other.hitCooldown = 10;
										}
										if (other.type == 8) {
											Main.setShake();
										}
										if (!isEffect && !hasFlag(8)) {
											break;
										}
										addHitMask(1 << other.id);
									}
									break;
								case 7:
									if (attackRoll(this, other) && other.action == 0) {
										other.setMode(28);
										other.setAction(1, true);
									}
									break;
								default:
									break;
							}
						}
					}
				}
			}
		}
		// comboCount rises at most once per call, however many actors were hit. Level.bestCombo keeps
		// the best combo.
		if ((this == hero || ownerId == hero.id || isEffect) && hit != 0) {
			idleCount = 0;
			comboCount++;
			GameCanvas.restartTargetAnim();
			if (comboCount > Level.bestCombo) {
				Level.bestCombo = comboCount;
			}
		}
	}

	/**
	 * Clears every active actor whose targetSlot equals slotIndex; callers pass an actor's id,
	 * which doubles as its slot index.
	 */
	private static void clearTargetsOf(int slotIndex) {
		short nextNear;
		for (int near = GameCanvas.activeHead; near >= 0; near = nextNear) {
			nextNear = GameCanvas.nextActive[near];
			Action other = GameCanvas.slots[near];
			if (slotIndex == other.targetSlot) {
				other.targetSlot = -1;
			}
		}
	}

	/**
	 * Paints one full 240 by 320 frame in the chosen flash color, then clears the request.
	 */
	static void drawFlash(Graphics graphics) {
		if (flashPending) {
			graphics.setColor(flashColors[flashColor]);
			graphics.fillRect(0, 0, 240, 320);
			flashPending = false;
		}
	}

	private void addHitMask(int i) {
		hitMask |= i;
	}

	/**
	 * Also clears taskFailed, so it ends the defeat state as well as the slowdown.
	 */
	static void resetSlowdown() {
		slowdownOn = false;
		taskFailed = false;
		slowdownPhase = 0;
		slowdownTicks = 0;
	}

	/**
	 * Actors are held for the current phase's duration. Each phase lasts duration + 1 ticks in
	 * tickSlowdown.
	 */
	private static boolean isSlowdownHold() {
		if (slowdownOn) {
			if (slowdownTicks < slowdownHolds[slowdownPhase]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * After the last phase, the slowdown ends with taskFailed set.
	 */
	static void tickSlowdown() {
		if (slowdownOn) {
			// With the table as given, actors are held for about 20 ticks and run for three, held
			// 10 and run three, then held 5, 3, 2 and 1 ticks with two running ticks after each;
			// the 14 phases last 55 ticks in all.
			slowdownTicks++;
			if (slowdownTicks > slowdownHolds[slowdownPhase]) {
				slowdownTicks = 0;
				slowdownPhase++;
				if (slowdownPhase > slowdownHolds.length - 1) {
					resetSlowdown();
					taskFailed = true;
				}
			}
		}
	}

	/**
	 * critChance, skillCritChance and dodgeOdds are chances out of 1000. Damage is power ±5% minus defPower, with a
	 * minimum of 1: power 200 rolls 190–210. The result is true only when the defender's hp drops
	 * to 0 and its exited flag is clear.
	 */
	private static boolean attackRoll(Action attacker, Action defender) {
		boolean critical = false;
		int power = attacker.stats.atkPower;
		short chance = attacker.stats.critChance;
		if (attacker.hasFlag(16) || attacker.isEffect) {
			power = attacker.stats.skillPower;
			chance = attacker.stats.skillCritChance;
		}
		// A critical adds a random bonus from critBonusMin to critBonusMax to power before the
		// spread is applied.
		if (chance > Codec.randInt(0, 1000)) {
			critical = true;
			power += Codec.randInt(attacker.stats.critBonusMin, attacker.stats.critBonusMax);
		}
		int spread = (power * 5) / 100;
		// Power 30 gives a spread of 1 through integer division, so the roll is 29 to 31; against
		// defPower 40 the result is negative and becomes 1.
		short dmg = (short) (Codec.randInt(power - spread, power + spread) - defender.stats.defPower);
		if (dmg <= 0) {
			dmg = 1;
		}
		int remain = defender.stats.hp - dmg;
		short dodgeChance;
		// A dodge happens after damage is rolled, shows bubble kind 6 and leaves hp untouched.
		if ((dodgeChance = defender.stats.dodgeOdds) > Codec.randInt(0, 1000)) {
			Bubble.addAtRect(defender, false, (byte) 6, -1);
			return false;
		}
		// Damage bubbles appear only for side 0 attackers hitting foes and for other attackers
		// hitting party members.
		if (attacker.side == 0) {
			if (GameCanvas.isFoeType(defender)) {
				Bubble.addAtRect(defender, critical, (byte) 0, dmg);
			}
		} else if (GameCanvas.isPartyType(defender.type)) {
			Bubble.addAtRect(defender, critical, (byte) 2, dmg);
		}
		// With combat off, hits show their numbers but change nothing.
		if (!Settings.combatOn) {
			return false;
		}
		if (remain <= 0) {
			// Rewards are given once per kill, when a side 0 attacker kills a foe that isn't
			// already dying: kills goes up, every joined party member gains killExp, and the
			// hero's level-up shakes the screen.
			if (attacker.side == 0 && GameCanvas.isFoeType(defender) && defender.mode != 28) {
				kills++;
				short expGain = defender.stats.killExp;
				if (hero.stats.addExp(expGain)) {
					Main.setShake();
				}
				if (companionOne != null && Settings.secondHeroJoined) {
					companionOne.stats.addExp(expGain);
				}
				if (companionTwo != null && Settings.thirdHeroJoined) {
					companionTwo.stats.addExp(expGain);
				}
				Action src = defender;
				if (attacker.side == 0) {
					Vector droppable = new Vector();
					// The defender's charLevel is matched against each item's minLevel/maxLevel band.
					short level = src.stats.charLevel;
					for (short tableIndex = 0; tableIndex < Item.table.length; tableIndex++) {
						Item tableItem;
						short minLevel = (tableItem = Item.table[tableIndex]).minLevel;
						short maxLevel = tableItem.maxLevel;
						short dropChance = tableItem.chance;
						// An item qualifies when its level band contains the foe's charLevel and a
						// roll from 0 to Item.totalWeight falls below its chance.
						if (minLevel != -1 && maxLevel != -1 && level >= minLevel && level <= maxLevel && Codec.randInt(0, Item.totalWeight) < dropChance) {
							byte stack = 0;
							byte itemLevel = 0;
							// Equipment gets a stack count from Item.countFor and, when that is
							// positive, a rolled level.
							if (Item.isEquipment(tableItem.type) && (stack = Item.countFor(tableItem)) > 0) {
								itemLevel = Item.rollLevel();
							}
							// Types 10 and 5 never become drops; they go to the active task when
							// it needs them.
							if (tableItem.type != 10 && tableItem.type != 5) {
								droppable.addElement(new Item(tableItem, stack, itemLevel));
							} else if (tableItem.requiredType == Level.typeIndex(src.type)) {
								if (GameCanvas.activeTask != null && GameCanvas.activeTask.requiresItem(tableItem)) {
									GameCanvas.activeTask.tryUse(src, tableItem);
								}
							} else if (GameCanvas.activeTask != null && GameCanvas.activeTask.requiresItem(tableItem)) {
								GameCanvas.activeTask.tryUse(src, tableItem);
							}
						}
					}
					// t holds indices into droppable as strings for the current group: group 0
					// takes type 0, group 1 equipment, group 2 type 5 and group 4 everything but
					// type 10.
					Vector t = new Vector();
					for (int group = 0; group < Item.weights.length; group++) {
						for (short dropIndex = 0; dropIndex < droppable.size(); dropIndex++) {
							Item dropItem = (Item) droppable.elementAt(dropIndex);
							if (group == 0 && dropItem.type == 0) {
								t.addElement("" + dropIndex);
							} else if (group == 1 && Item.isEquipment(dropItem.type)) {
								t.addElement("" + dropIndex);
							} else if (group == 2 && dropItem.type == 5) {
								t.addElement("" + dropIndex);
							} else if (group == 4 && dropItem.type != 10) {
								t.addElement("" + dropIndex);
							}
						}
						// The roll picks a count from the cumulative weights: weights {50, 30, 20}
						// with a roll of 65 pass 50 and stop at 80, index 1, so up to two random
						// items from the group drop.
						int roll = Codec.randInt(0, 100);
						int acc = 0;
						for (byte count = 0; count < Item.weights[group].length; count++) {
							if ((acc += Item.weights[group][count]) <= roll) {
								continue;
							}
							for (byte pick = 0; pick < count + 1; pick++) {
								if (t.size() > 0) {
									int choice = Codec.randInt(0, t.size() - 1);
									spawnDrop(src, (Item) droppable.elementAt(Integer.parseInt((String) t.elementAt(choice))));
									t.removeElementAt(choice);
								}
							}
							break;
						}
						// The group's items leave droppable so a later group can't drop them
						// again; group 4 removes everything left.
						for (short dropIndex = 0; dropIndex < droppable.size(); dropIndex++) {
							Item dropItem = (Item) droppable.elementAt(dropIndex);
							if (group == 0 && dropItem.type == 0) {
								droppable.removeElementAt(dropIndex);
								dropIndex--;
							} else if (group == 1 && Item.isEquipment(dropItem.type)) {
								droppable.removeElementAt(dropIndex);
								dropIndex--;
							} else if (group == 2 && dropItem.type == 5) {
								droppable.removeElementAt(dropIndex);
								dropIndex--;
							} else if (group == 4) {
								droppable.removeElementAt(dropIndex);
								dropIndex--;
							}
						}
						t.removeAllElements();
					}
					droppable.removeAllElements();
				}
			}
			// An invulnerable defender is reported as surviving and keeps its hp.
			if (defender.invulnerable) {
				return false;
			}
			defender.stats.hp = 0;
			return true;
		}
		// The hp written back can be anywhere above 0 here.
		if (!defender.invulnerable) {
			defender.stats.hp = remain;
		}
		return false;
	}

	/**
	 * Pixel offsets (x, y) for the 12 ring shots in three rows of four.
	 */
	private static byte[][][] ringOffsets;
	static {
		Action.ringOffsets = new byte[][][]{
			{{-61, 8}, {61, 8}, {-61, -8}, {61, -8}},
			{{-50, 28}, {50, 28}, {-50, -28}, {50, -28}},
			{{-18, 31}, {18, 31}, {-18, -31}, {18, -31}},
		};
	}

	/**
	 * Set by initState for the type 8 actor that is not an effect; checkCollisions and attackRoll
	 * read hero.id and hero.stats.
	 */
	static Action hero;
	static Action companionOne;
	static Action companionTwo;
	/**
	 * The enemy the hero (or a hit it spawned) struck last, shown in the HUD's target frame; null
	 * once that actor's slot is freed.
	 */
	static Action target;
	private Action leader;
	/**
	 * Shots and effects receive their owner's Fighter by reference, so their damage follows the
	 * owner's current stats.
	 */
	Fighter stats;
	/**
	 * Counts ticks; clearState starts it at 50.
	 */
	private int lifeTicks = 50;
	/**
	 * -1 while free; otherwise the value given to load, also used as the index into
	 * GameCanvas.slots and as the bit position in hitMask.
	 */
	int id;
	int spawnIndex;
	private int holdTicks;
	/**
	 * Animation set for the type, from GameCanvas.animationSets.
	 */
	LogoPart anim;
	int action;
	private int prevAction;
	private boolean chainOpen;
	private int chainTicks;
	/**
	 * Level-record values: type 15 reads index 5 as its linked record, type 21 reads index 0 as
	 * the kill goal and indexes 1 to 4 as records.
	 */
	short[] params;
	boolean flipY;
	boolean flipX;
	/**
	 * State-machine value read by update; it also selects the flags in modeFlagTable.
	 */
	int mode;
	/**
	 * Pixel position << 8.
	 */
	int xPos;
	int yPos;
	/**
	 * Per-tick motion in the same fixed point; see loadActionParams for how the four values are
	 * loaded.
	 */
	private int velX;
	private int velY;
	private int accelX;
	private int accelY;
	private int savedVelX;
	private int savedVelY;
	int displayId;
	int type;
	int index;
	int stepTimer;
	private static byte[] scratchBytes = new byte[4];
	private int frameTimer;
	private int frameDuration;
	/**
	 * Frame shown by draw and the 12-byte entry getBox reads.
	 */
	private int frameIndex;
	/**
	 * Step within the action's sequence, -1 just after the last step.
	 */
	private int sequenceIndex;
	boolean animDone;
	private int delay;
	private byte drawTicks = 0;
	/**
	 * Slot of the actor an elite foe drags along with it, or -1.
	 */
	private int slot;
	/**
	 * Which keyframe list in the group this actor follows; set to -1 when another path actor takes
	 * over.
	 */
	int groupMember;
	int keyframe = 0;
	static boolean finished = false;
	/**
	 * Scratch boxes shared by every actor; any call that writes one invalidates earlier contents,
	 * so read them right after filling.
	 */
	static short[] scratchBox = new short[4];
	static short[] scratchBoxB = new short[4];
	private static short[] scratchBoxC = new short[4];
	private static short[] selfBox = new short[4];
	private static short[] otherBox = new short[4];
	private int actionTicks;
	/**
	 * 0 for the party and its shots, 1 for foes and obstacles, -1 until initState assigns it.
	 */
	byte side = -1;
	/**
	 * Marks area effects, whose hits go through the hitMask rules and are not themselves hit.
	 */
	private boolean isEffect = false;
	/**
	 * Keeps hp from falling in attackRoll.
	 */
	private boolean invulnerable = false;
	private int flags;
	/**
	 * Set by clampPosition when the body box was pushed back inside the map.
	 */
	private boolean clamped;
	/**
	 * Extra attack reach in pixels added to the target's width; for type 6, 90 marks a pending
	 * summon.
	 */
	private short range;
	/**
	 * AI state: waiting backs away while watching the target, retreating turns and leaves it.
	 */
	private boolean waiting = false;
	private boolean retreating = false;
	private boolean targetAcquired = false;
	/**
	 * Ticks spent too close to the target; 10 triggers an attack.
	 */
	private short closeTicks = 0;
	/**
	 * Index into GameCanvas.slots of the current target, or -1.
	 */
	private int targetSlot = -1;
	/**
	 * Synthetic AI input: 512 attacks, 4 and 8 move toward smaller and larger x, 1 and 2 up and
	 * down.
	 */
	private int aiKeys;
	private int aiMoveKeys;
	/**
	 * Tile column or row where the last scan started; pushOut and pushOutVertical read it to index
	 * tileGrid.
	 */
	private static int scanStart;
	/**
	 * Last scan result: -1 empty, 15 off the map, otherwise the layer-2 tile value.
	 */
	private static byte[][] tileGrid;
	/**
	 * id of the actor that spawned this one, or -1; owner and shot never hit each other.
	 */
	private int ownerId = -1;
	private static int[] flashColors;

	static {
		flashColors = new int[]{0x00FF0000, 0x00FFFFFF, 0x00000000};
	}

	/**
	 * Set by update for the hero and consumed by drawFlash.
	 */
	static boolean flashPending = false;
	private static short flashColor = -1;
	/**
	 * Hit streak of the hero and its shots; Level.bestCombo keeps the highest value.
	 */
	static short comboCount = 0;
	private static short idleCount = 0;
	/**
	 * Bits of actor ids already hit by this area attack; only initState clears them.
	 */
	private int hitMask = 0;
	/**
	 * id of the elite foe last damaged, whose stats panel draw shows.
	 */
	private static int struckEliteId;
	/**
	 * Ticks left during which checkCollisions skips this actor as a target.
	 */
	private byte hitCooldown = 0;
	/**
	 * Set while the hero overlaps this actor, so leaving can be detected.
	 */
	private boolean tracked = false;

	/**
	 * Phase lengths in ticks. slowdownTicks is a byte, so an entry must stay below 127.
	 */
	private static byte[] slowdownHolds = new byte[]{20, 0, 0, 10, 0, 0, 5, 0, 3, 0, 2, 0, 1, 0};
	private static byte slowdownPhase = 0;
	private static byte slowdownTicks = 0;
	/**
	 * Turned on when the hero dies with no revive item; while on, isSlowdownHold pauses actors
	 * phase by phase.
	 */
	static boolean slowdownOn = false;
	private boolean dead = false;
	/**
	 * Set when the slowdown ends; it stops frames advancing, stops damage and stops updates of
	 * every actor but the hero until resetSlowdown.
	 */
	static boolean taskFailed = false;
	private Item drop;

	/**
	 * kills counts foes killed by side 0 attackers; the type 21 tracker compares it with killGoal.
	 */
	private static short killGoal = 0;
	private static short kills = 0;

	static int elapsed = 0;
}
