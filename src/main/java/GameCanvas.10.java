import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
	private static int[][] actionCodes = {{0, 109}, {1, 110}, {2, 111}, {3, 112}, {4, 103}, {5, 106}, {6, 100}, {7, 101},
			{8, 104}, {9, 105}};
	private static int[][] actionKeys = {{-1, 50}, {-2, 56}, {-3, 52}, {-4, 54}, {42}, {35}, {-6, 53, -5}, {-7}, {51}, {49}};
	private static Image[] spriteSheetsAlt;
	private static int keyState;
	private static int menuIndex;
	private static byte[][] patternTable = {{3, 0, 0, 0}, {1, 2, 0, 0}, {1, 3, 2, 0}, {0, 0, 3, 3}};
	private static short[][][] entryTable = new short[0xbe][][];
	private static short[][][] enemyGroups;
	private static short[][][] activeSprites;
	public static int cursorX2;
	public static int cursorY2;
	private static boolean cursorActive;
	private static short[][] actors;
	public static byte[][] saveData;
	public static byte[][] animTable2;
	private static int loopCounter;
	private static Image bannerImage;
	private static Graphics screenGraphics;
	private static byte renderState = 0;
	private static short scrollX;
	private static short scrollY;
	private static boolean isPaused;
	private static DirectGraphics directGraphics;
	private static int animCounter;
	private static int loopMax;
	public static short[][][] tileGrid;
	public static byte boardCols;
	private static int animX;
	private static int animStep;
	private static int cursorX;
	private static boolean isRunning;
	private static int bulletCount;
	private static int bulletSpeed;
	private static int bulletTimer;
	private static int bulletY;
	private static int bulletStep;
	private static int bulletMax;
	private static int bulletLimit;
	private static int cursorNextMove;
	private static int bonusCount;
	private static int cameraTargetX;
	private static int cameraLockTimer;
	private static boolean isDead = false;
	private static boolean cameraLocked;
	private static int activeLevel = -1;
	private static int[] workList;
	private static short[][] currentMap;
	private static int frameIndex;
	private static boolean animating;
	private static boolean aiEnabled2;
	private static int chosenAction = -1;
	private static int forcedMode = -1;
	private static int forcedTarget = -1;
	private static boolean isWaiting;
	private static boolean downHeld;
	private static boolean fireHeld;
	/**
	 * -2 means no path is being walked. -1 means a walk is about to start at path[0].
	 */
	private static int activeCommand = -2;

	private static final int SPEED_FAST = 5;
	private static final int SPEED_FORCE = 7;

	private static int defaultSpeed = SPEED_FORCE;
	private static boolean isDirty;

	// Opcode sequences stepped through by runScript()
	private static final byte[] commandSeqA = {6, 0, 1, 0, 4, 0, 1, 0, 9, 0, 1, 0, 2, 0, 1, 0, 7, 0, 1, 0};
	/**
	 * Opcodes occupy the even slots, each followed by a 0 delay step. Every sequence opens with 6
	 * (cursor to unit) and 4 (repath check). A movement opcode follows at index 8. Sequences A and
	 * B then have an action and 7 (cursor to target).
	 */
	private static final byte[] commandSeqB = {6, 0, 1, 0, 4, 0, 1, 0, 10, 0, 1, 0, 3, 0, 1, 0, 7, 0, 1, 0};
	/**
	 * Ends with 17, which puts the unit back into MOVE_PLAN and selects it again.
	 */
	private static final byte[] commandSeqC = {6, 0, 1, 0, 4, 0, 1, 0, 8, 0, 1, 0, 17};
	private static final byte[] commandSeqD = {6, 0, 1, 0, 5, 0, 1, 0};
	private static byte[] activeRules;
	/**
	 * -1 means no sequence is active.
	 */
	private static int historyIndex = -1;
	private static int hoverUnit = -1;
	private static int nextSong = -1;
	private static boolean animatingMove;
	private static boolean planningActive;
	private static boolean gameOver2 = false;
	private static int[] path;
	private static int[][] nextStep = (int[][])null;
	private static boolean blocked;
	private static boolean fired;
	private static int cameraX;
	private static int animPhase;
	private static int[] dialogLines;
	private static int dialogLineIndex = -1;
	private static int[][] dialogTable;
	private static int dialogTableIndex = -1;
	private static int animDelay;
	private static int cursorMode;
	private static int activePlayer;
	private static boolean canUndo;
	private static boolean isFirstEntry;
	private static boolean isKeyHeld;
	private static int actionType;
	private static boolean soundOn = true;
	private static int gameMode;
	public static int[] actionQueue = new int[6];
	public static int commandCount;
	public static boolean aiEnabled;

	private static final int MOVE_PLAN = 0;
	private static final int RANGED_PLAN = 1;
	private static final int MELEE_PLAN = 2;
	private static final int END_PLAN = 3;

	/**
	 * Chooses one sequence for the unit from its group's plan. forcedMode and forcedTarget are
	 * one-shot overrides: each is reset to -1 as soon as it is read. The RANGED, MELEE and END
	 * plans fall back by moving the unit into MOVE_PLAN for good and recursing. MOVE_PLAN never
	 * recurses, so the recursion is at most one level deep.
	 */
	private static void planMove(int unitIndex, int planId, boolean fastDelay) {
		int bestIndex = 0;
		int bestScore = 0;
		int bestDistance = 0;

		int planMode = getUnitGroup(unitIndex);
		if (forcedMode != -1) {
			planMode = forcedMode;
			forcedMode = -1;
		}

		switch (planMode) {
			case MOVE_PLAN: {
					int[] candidates = filterUnits(unitIndex, 3);
					int[] candidates2 = filterUnits(unitIndex, 2);
					int light = findEntryIndex(0);

					// MOVE_PLAN checks in a fixed order: the group-2 candidate that is entry 0,
					// the best group-3 candidate, any group-2 candidate, plain units for a special
					// unit, then the undo/blocked fallback. After those come entries chosen by
					// chosenAction, and last the nearest unit.
					if (candidates2 != null && light != -1) {
						for (int k = 0; k < candidates2.length; k++) {
							if (candidates2[k] == light) {
								queueSequence(unitIndex, 0, light, fastDelay);
								return;
							}
						}
					}

					if (candidates != null) {
						int targetUnit = candidates[0];
						int bestPriority = -1;
						int skipped = 0;
						for (int k = 0; k < candidates.length; k++) {
							int pr;
							if ((pr = compareUnits(unitIndex, candidates[k])) > bestPriority) {
								bestPriority = pr;
								targetUnit = candidates[k];
							}
						}
						queueSequence(unitIndex, 0, targetUnit, fastDelay);
						return;
					}
					if (candidates2 != null) {
						queueSequence(unitIndex, 0, candidates2[0], fastDelay);
						return;
					}

					int[] plain;
					if ((plain = filterUnits(unitIndex, 0)) != null && isSpecialUnit(unitIndex)) {
						queueSequence(unitIndex, 2, plain[0], fastDelay);
						return;
					}

					if (canUndo || blocked) {
						queueSequence(unitIndex, 4, -1, fastDelay);
						return;
					}

					if (chosenAction == 0 || chosenAction == 1) {
						if (light != -1) {
							queueSequence(unitIndex, 3, light, fastDelay);
						}
						return;
					}
					if (chosenAction == 5 || chosenAction == 4) {
						int alt;
						if ((alt = findEntryIndex(1)) != -1) {
							queueSequence(unitIndex, 3, alt, fastDelay);
						}
						return;
					}

					int[] moveList;
					int[] best = null;
					if ((moveList = listAllUnits()) != null) {
						best = new int[moveList.length];
						System.arraycopy(moveList, 0, best, 0, moveList.length);
					} else if (chosenAction == 3) {
						best = new int[(moveList = listFreeUnits(1)).length];
						System.arraycopy(moveList, 0, best, 0, moveList.length);
					} else if (chosenAction == 2) {
						best = new int[(moveList = listFreeUnits(0)).length];
						System.arraycopy(moveList, 0, best, 0, moveList.length);
					}

					if (best == null) {
						return;
					}

					int targetUnit = -1;
					int bestDist = -1;
					int skipped = 0;
					for (int k = 0; k < best.length; k++) {
						int dist = getDistance(best[k], unitIndex);
						if (bestDist == -1 || dist < bestDist) {
							targetUnit = best[k];
							bestDist = dist;
						}
					}
					queueSequence(unitIndex, 3, targetUnit, fastDelay);
					return;
				}
			case RANGED_PLAN: {
					int urgent;
					if ((urgent = findPriorityTarget(unitIndex)) != -1) {
						queueSequence(unitIndex, 2, urgent, fastDelay);
						return;
					}

					int[] candidates = findBestUnit(planId, 3, -1);
					int[] candidates2 = findBestUnit(planId, 2, -1);
					int targetUnit;
					int targetUnit2;

					// findBestUnit results are read as score at index 0 and unit at index 1. On a
					// tie in score, the group-3 candidate is preferred.
					if (candidates != null && candidates2 != null && candidates[0] >= candidates2[0]) {
						targetUnit = candidates[1];
						targetUnit2 = 3;
					} else if (candidates2 != null) {
						targetUnit = candidates2[1];
						targetUnit2 = 2;
					} else {
						setUnitGroup(unitIndex, MOVE_PLAN);
						planMove(unitIndex, planId, fastDelay);
						return;
					}

					if (forcedTarget != -1) {
						targetUnit = forcedTarget;
						targetUnit2 = 2;
						forcedTarget = -1;
					}

					// The action stays 3 unless the target is among the unit's filtered
					// candidates, in which case it becomes action 0.
					int[] plain2 = filterUnits(unitIndex, targetUnit2);
					int bestAction = 3;

					if (plain2 != null) {
						for (int k2 = 0; k2 < plain2.length; k2++) {
							if (plain2[k2] == targetUnit) {
								bestAction = 0;
								break;
							}
						}
					}

					queueSequence(unitIndex, bestAction, targetUnit, fastDelay);
					return;
				}
			case MELEE_PLAN: {
					int urgent;
					if ((urgent = findPriorityTarget(unitIndex)) != -1) {
						queueSequence(unitIndex, 2, urgent, fastDelay);
						return;
					}

					int[] candidates;
					if ((candidates = findBestUnit(planId, 1, -1)) != null) {
						int targetUnit = candidates[1];
						if (forcedTarget != -1) {
							targetUnit = forcedTarget;
							forcedTarget = -1;
						}

						int bestAction = 3;

						if (isInRange(targetUnit, unitIndex)) {
							int[] candidates2;
							if ((candidates2 = findBestUnit(planId, 3, targetUnit)) != null) {
								targetUnit = candidates2[1];
								int[] plain3;
								if ((plain3 = filterUnits(unitIndex, 3)) != null) {
									for (int k3 = 0; k3 < plain3.length; k3++) {
										if (plain3[k3] == targetUnit) {
											bestAction = 0;
											break;
										}
									}
								}
							} else {
								targetUnit = -1;
								bestAction = 4;
							}
						}

						queueSequence(unitIndex, bestAction, targetUnit, fastDelay);
						return;
					}
					setUnitGroup(unitIndex, MOVE_PLAN);
					planMove(unitIndex, planId, fastDelay);
					return;
				}
			case END_PLAN: {
					int[] candidates;
					int targetUnit;
					int targetUnit2;
					if ((candidates = findBestUnit(planId, 0, -1)) != null) {
						targetUnit = candidates[1];
						targetUnit2 = 0;
					} else if ((candidates = findBestUnit(planId, 2, -1)) != null) {
						targetUnit = candidates[1];
						targetUnit2 = 2;
					} else {
						setUnitGroup(unitIndex, MOVE_PLAN);
						planMove(unitIndex, planId, fastDelay);
						return;
					}

					if (forcedTarget != -1) {
						targetUnit = forcedTarget;
						targetUnit2 = 0;
						forcedTarget = -1;
					}

					int[] candidates2 = filterUnits(unitIndex, targetUnit2);
					int bestAction = 3;

					if (candidates2 != null) {
						for (int k4 = 0; k4 < candidates2.length; k4++) {
							if (candidates2[k4] == targetUnit) {
								// An in-list group-2 target that fails isInRange2 gives action 0.
								// Otherwise a special unit gets action 2, and any other unit keeps
								// action 3.
								if (targetUnit2 == 2 && !isInRange2(unitIndex, targetUnit)) {
									bestAction = 0;
									break;
								}

								if (isSpecialUnit(unitIndex)) {
									bestAction = 2;
								}
								break;
							}
						}
					}

					queueSequence(unitIndex, bestAction, targetUnit, fastDelay);
					return;
				}
			default:
				break;
		}
	}

	/**
	 * Setting defaultSpeed to 1 starts the turn pipeline that runStateStep advances.
	 */
	private static void startPlanning() {
		updateLeadFlag();

		defaultSpeed = 1;
		planningActive = true;
		animatingMove = false;
		animating = false;
	}

	private static void endLevel() {
		resetWheel();
		if (activeRules != null) {
			// Placing the index on the last opcode makes runScript execute that opcode once. The
			// end-of-sequence cleanup only runs on a later call.
			historyIndex = activeRules.length - 1;
			runScript();
		}
		defaultSpeed = SPEED_FORCE;
		path = null;
		animatingMove = false;
	}

	/**
	 * Returns the side's units sorted by distance from entry 0 (actions 0–2) or entry 1 (actions
	 * 3–5), or unsorted otherwise. Returns null when the side owns none.
	 */
	private static int[] findPath(int side) {
		int[] all;
		if ((all = listOwnedUnits(side)) == null) {
			return null;
		}

		switch (chosenAction) {
			case 0:
			case 1:
			case 2:
				return sortByDistance(all, findEntryIndex(0), true);

			case 3:
			case 4:
			case 5:
				return sortByDistance(all, findEntryIndex(1), true);

			default:
				return all;
		}
	}

	/**
	 * Priority order: a running sequence first, then walking the unit path, then the next pipeline
	 * stage. A value of SPEED_FORCE (7) means idle.
	 */
	private static void updateState() {
		isFirstEntry = false;
		isKeyHeld = false;

		if (isDirty) {
			runScript();
		} else if (activeCommand != -2) {
			// activeCommand starts at -1. For a path of length 3, three calls select path[0],
			// path[1] and path[2]. The fourth call clears the path and moves to stage 5.
			if (path != null && path.length > activeCommand + 1) {
				activeCommand++;
				selectUnit(path[activeCommand], false);
			} else {
				activeCommand = -2;
				path = null;
				defaultSpeed = SPEED_FAST;
			}
		} else if (defaultSpeed != SPEED_FORCE) {
			runStateStep();
		}
	}

	/**
	 * defaultSpeed holds the pipeline stage here, not a speed. Stages 1→2→3→4 run once each. Stage
	 * 4 builds the path, and updateState then walks it. Stage 5 repeats until chooseMove returns
	 * -1 or gameOver2 is set. Stage 6 shows the panel and goes idle.
	 */
	private static void runStateStep() {
		switch (defaultSpeed) {
			case 1:
				chooseAction();
				defaultSpeed = 2;
				return;

			case 2:
				gameOver2 = planTurn();
				defaultSpeed = 3;
				return;

			case 3:
				assignActions();
				defaultSpeed = 4;
				return;

			case 4: {
					activeCommand = -1;
					int[] mine;

					// When findPath returns null, the path stays null, so the next updateState
					// skips straight to stage 5.
					if ((mine = findPath(1)) != null) {
						path = null;
						path = new int[mine.length];
						System.arraycopy(mine, 0, path, 0, mine.length);
					}
					return;
				}

			case SPEED_FAST: {
					if (gameOver2) {
						gameOver2 = false;
						defaultSpeed = 6;
						return;
					}

					int next;
					if ((next = chooseMove()) != -1) {
						selectUnit(next, true);
					} else {
						defaultSpeed = 6;
					}
					return;
				}

			case 6:
				defaultSpeed = SPEED_FORCE;
				showDefeatPanel();
				return;

			default:
				defaultSpeed = SPEED_FORCE;
				return;
		}
	}

	/**
	 * The fast variant starts at index 4, skipping the opening 6,0,1,0 cursor-to-unit steps, and
	 * adds a 900 delay. Otherwise the sequence starts at index 0.
	 */
	private static void queueSequence(int unit, int action, int data, boolean fastDelay) {
		isDirty = true;

		if (fastDelay) {
			historyIndex = 4;
			setDelay(900);
		} else {
			historyIndex = 0;
		}

		// Actions 0–2 need a target. With -1, only isDirty and historyIndex are set here.
		if (data == -1 && (action == 0 || action == 2 || action == 1)) {
			return;
		}

		hoverUnit = unit;
		nextSong = data;

		switch (action) {
			case 0:
				// activeRules refers to the shared constant array itself, so runScript must only
				// read it.
				activeRules = new byte[commandSeqA.length];
				activeRules = commandSeqA;
				return;

			case 1:
			case 3:
				activeRules = new byte[commandSeqC.length];
				activeRules = commandSeqC;
				return;

			case 2:
				activeRules = new byte[commandSeqB.length];
				activeRules = commandSeqB;
				return;

			case 4:
				activeRules = new byte[commandSeqD.length];
				activeRules = commandSeqD;
				return;

			// Action 5 keeps whatever sequence is already active. When none is active it clears
			// the pending state.
			case 5:
				if (activeRules == null) {
					isDirty = false;
					hoverUnit = -1;
					nextSong = -1;
					return;
				}
				break;

			default:
				dialogTableIndex = -1;
				dialogTable = (int[][])null;
				dialogLineIndex = -1;
				dialogLines = null;
				activeRules = null;
				historyIndex = -1;
				hoverUnit = -1;
				nextSong = -1;
				isDirty = false;
				break;
		}
	}

	/**
	 * Returns false when the unit already stands on the cell it would move to. runScript then
	 * skips the movement part of the sequence.
	 */
	private static boolean needsRepath() {
		if (nextStep != null) {
			if (nextStep[0][0] == getUnitX(hoverUnit) && nextStep[0][1] == getUnitY(hoverUnit)) {
				return false;
			}
			return true;
		} else {
			// Called while historyIndex is on opcode 4. The movement opcode sits four slots later,
			// for example index 8 when starting from 4. For commandSeqD, 4 + 4 equals its length,
			// so the result is true.
			int next = historyIndex + 4;
			if (next >= activeRules.length) {
				return true;
			}

			switch (activeRules[next]) {
				case 8:
					int[] step;

					if ((step = findNearestCell(hoverUnit, nextSong)) != null) {
						nextStep = new int[1][2];
						nextStep[0][0] = step[0];
						nextStep[0][1] = step[1];

						if (step[0] == getUnitX(hoverUnit) && step[1] == getUnitY(hoverUnit)) {
							return false;
						}
					}
					return true;

				case 9:
				case 10: {
						int[][] commonCells = null;
						// The cells found are cached in nextStep, so opcodes 8–10 reuse them
						// instead of searching again.
						if ((commonCells = findCommonCells(hoverUnit, nextSong)) != null && commonCells[0] != null) {
							nextStep = new int[commonCells.length][2];
							for (int k = 0; k < commonCells.length; k++) {
								nextStep[k][0] = commonCells[k][0];
								nextStep[k][1] = commonCells[k][1];
							}

							if (isInList(hoverUnit, commonCells)) {
								return false;
							}
						}
						return true;
					}

				default:
					return true;
			}
		}
	}

	// Executes one opcode of the active sequence per call and resets all sequence state when it runs out.
	private static void runScript() {
		// Runs once historyIndex has passed the last opcode, for example index 20 for commandSeqA.
		if (activeRules.length < historyIndex + 1) {

			if (gameMode == 2 || gameMode == 0) {
				boolean hasTarget = hasUnit(nextSong);
				if (isWaiting) {
					updateUnitSlot(hoverUnit, false);
				}
				if (downHeld && !hasTarget) {
					updateUnitSlot(nextSong, false);
				}
				if (isWaiting || downHeld && !hasTarget) {
					fillRemainingSlots();
				}
			}

			hoverUnit = -1;
			downHeld = false;
			fireHeld = false;
			isWaiting = false;

			dialogTableIndex = -1;
			dialogTable = (int[][])null;
			dialogLineIndex = -1;
			dialogLines = null;
			activeRules = null;
			historyIndex = -1;
			nextSong = -1;
			isDirty = false;

			nextStep = (int[][])null;
			blocked = false;

			forcedMode = -1;
			forcedTarget = -1;
			animatingMove = false;

			return;
		}

		switch (activeRules[historyIndex]) {
			case 0:
				// This is the 0 that directly follows the opening 6,0,1 steps, at index 3. It gets
				// the longer 900 delay. Other 0 steps only get 750, and only when aiEnabled2 is
				// set.
				if (historyIndex >= 3 && activeRules[historyIndex - 1] == 1 && activeRules[historyIndex - 3] == 6) {
					setDelay(900);
				} else if (aiEnabled2) {
					setDelay(750);
				}

				historyIndex++;
				return;

			case 1:
				clearSelection();
				historyIndex++;
				return;

			case 2:
				actionType = 1;
				historyIndex++;
				fireHeld = true;
				return;

			case 3:
				actionType = 2;
				historyIndex++;
				fireHeld = true;
				return;

			case 4:
				if (!needsRepath()) {
					blocked = true;
					// Skips the move steps. From index 4 this lands on index 12, which is the
					// action opcode 2 in A, 3 in B, or 17 in C.
					historyIndex += 8;
					return;
				}

				actionType = 0;
				historyIndex++;
				isWaiting = true;
				return;

			case 5:
				actionType = 3;
				historyIndex++;
				return;

			case 6:
				if (hoverUnit != -1) {
					if (animatingMove) {
						// While animatingMove is set, the index only advances once
						// moveTowardTarget reports arrival. Otherwise the cursor jumps in a single
						// call.
						if (moveTowardTarget(getUnitX(hoverUnit), getUnitY(hoverUnit))) {
							historyIndex++;
						}
					} else {
						setCursorPosition(getUnitX(hoverUnit), getUnitY(hoverUnit));
						historyIndex++;
					}
				} else {
					historyIndex = activeRules.length;
				}
				return;

			case 7:
				if (nextSong != -1) {
					if (animatingMove) {
						if (moveTowardTarget(getUnitX(nextSong), getUnitY(nextSong))) {
							historyIndex++;
						}
					} else {
						setCursorPosition(getUnitX(nextSong), getUnitY(nextSong));
						historyIndex++;
					}
				} else {
					// Without a target the sequence ends at once. A pending action (fireHeld) is
					// confirmed twice before the flag is dropped.
					historyIndex = activeRules.length;
					if (fireHeld) {
						confirmSelection();
						confirmSelection();
						fireHeld = false;
					}
					downHeld = false;
				}
				return;

			case 8:
				if (nextStep != null) {
					if (animatingMove) {
						if (moveTowardTarget(nextStep[0][0], nextStep[0][1])) {
							historyIndex++;
							nextStep = (int[][])null;
						}
					} else {
						setCursorPosition(nextStep[0][0], nextStep[0][1]);
						historyIndex++;
						nextStep = (int[][])null;
					}
				} else {
					int[] target;
					if ((target = findNearestCell(hoverUnit, nextSong)) != null) {
						if (animatingMove) {
							if (moveTowardTarget(target[0], target[1])) {
								historyIndex++;
							}
						} else {
							setCursorPosition(target[0], target[1]);
							historyIndex++;
						}
					} else {
						historyIndex = activeRules.length;

						if (isWaiting) {
							confirmSelection();
							confirmSelection();
							isWaiting = false;
						}
					}
				}
				return;

			case 9:
				// Falls through to case 10 on purpose. Opcode 9 differs only in setting downHeld
				// first.
				downHeld = true;

			case 10:
				if (nextStep != null) {
					if (!animatingMove) {
						setCursorPosition(nextStep[0][0], nextStep[0][1]);
						historyIndex++;
						nextStep = (int[][])null;
					} else if (moveTowardTarget(nextStep[0][0], nextStep[0][1])) {
						historyIndex++;
						nextStep = (int[][])null;
					}
				} else {
					int[][] target2;
					if ((target2 = findCommonCells(hoverUnit, nextSong)) != null && target2[0] != null) {
						if (!animatingMove) {
							setCursorPosition(target2[0][0], target2[0][1]);
							historyIndex++;
						} else if (moveTowardTarget(target2[0][0], target2[0][1])) {
							historyIndex++;
						}
					} else {
						// No reachable cell ends the sequence. Waiting and held flags are
						// confirmed or cleared so the cleanup branch sees a consistent state.
						historyIndex = activeRules.length;

						if (isWaiting) {
							confirmSelection();
							confirmSelection();
							isWaiting = false;
						}
						downHeld = false;
						fireHeld = false;
					}
				}
				return;

			case 11:
				if (dialogLineIndex != -1 && dialogLines != null && dialogLineIndex < dialogLines.length) {
					openPanel(dialogLines[dialogLineIndex]);
					dialogLineIndex++;
				}
				historyIndex++;
				return;

			case 13:
				if (dialogTableIndex != -1 && dialogTable != null && dialogTableIndex < dialogTable.length) {
					int x = dialogTable[dialogTableIndex][0];
					int y = dialogTable[dialogTableIndex][1];

					setCursorPosition(x, y);
					highlightCell(x, y, 800L);
					dialogTableIndex++;
				}

				historyIndex++;
				return;

			case 14:
				confirmSelection();
				historyIndex++;
				return;

			case 15:
				moveUnit(1, 0);
				historyIndex++;
				return;

			case 16:
				applyEntry(currentMap[frameIndex]);
				historyIndex++;
				return;

			case 17:
				// The sequence is cleared without the cleanup branch. isDirty stays true, and the
				// unit is selected again as a MOVE_PLAN unit.
				setUnitGroup(hoverUnit, MOVE_PLAN);
				activeRules = null;
				historyIndex = -1;
				blocked = true;

				selectUnit(hoverUnit, true);
				return;

			default:
				break;
		}
	}

	private static final int ACTION_UP = 0;
	private static final int ACTION_DOWN = 1;
	private static final int ACTION_LEFT = 2;
	private static final int ACTION_RIGHT = 3;
	private static final int ACTION_TOGGLE = 4;
	private static final int ACTION_MENU = 5;
	private static final int ACTION_CLEAR = 6;

	private static void processCommands() {
		// The previous value is captured before fired is cleared, so command 9 can tell whether
		// the prior batch already fired.
		boolean prevFired = fired;

		if (commandCount != 0) {
			fired = false;
		}

		for (int i = 0; i < commandCount; i++) {
			switch (actionQueue[i]) {
				case ACTION_UP:
					tryMove(0, -1);
					break;
				case ACTION_DOWN:
					tryMove(0, 1);
					break;
				case ACTION_LEFT:
					tryMove(-1, 0);
					break;
				case ACTION_RIGHT:
					tryMove(1, 0);
					break;
				case ACTION_TOGGLE:
					soundOn = !soundOn;
					refreshSound();
					break;
				case ACTION_MENU:
					if (cursorMode == 0) {
						resetWheel();
						showDefeatPanel();
						// Zeroing commandCount also stops this loop, so later commands in the
						// batch are dropped.
						commandCount = 0;
					}
					break;
				case ACTION_CLEAR:
					clearSelection();
					commandCount = 0;
					break;
				case 7:
					cancelAction();
					commandCount = 0;
					break;
				case 8:
					if (cursorMode == 0) {
						selectNextUnit(activePlayer);
					}
					break;
				case 9:
					if (cursorMode == 0) {
						selectNextTarget(prevFired, false);
						fired = true;
					}
					break;
				default:
					break;
			}
		}

		commandCount = 0;
	}

	/**
	 * Modes 0 and 2–5 move the cursor by (x, y). Mode 1 turns the wheel instead: up or left gives
	 * -1, and down or right gives +1.
	 */
	private static void tryMove(int x, int y) {
		switch (cursorMode) {
			case 0:
			case 2:
			case 3:
			case 4:
			case 5: {
					moveCursor(x * 1, y * 1);
					centerCameraOnCursor();

					// actors[0] holds the column at index 1 and the row at index 2, matching
					// tileGrid[row][col].
					short c = actors[0][1];
					short r = actors[0][2];
					// Isometric projection: each column step moves 21 right and 11 down, each row
					// step moves 21 left and 11 down, and each height level lifts the point by 6.
					// For example, c=2, r=1 at height 0 gives animX+21, animStep+33.
					int px = animX + 21 * c - 21 * r;
					int py = animStep + 11 * r + 11 * c - tileGrid[r][c][0] * 6;
					int blocked = 0;

					if (px < 17) {
						blocked = 1;
					}
					if (px > 142) {
						blocked = 1;
					}
					if (py < 20) {
						blocked = 1;
					}
					if (py > -12) {
						blocked = 1;
					}
					if ((actors[0][11] & 1) == 0) {
						blocked = 1;
					}

					// Points outside the checked bounds, or an actor whose bit 0 of field 11 is
					// clear, highlight the cursor cell (800) instead of accepting the move.
					if (blocked != 0) {
						highlightCell(cursorX2 / 1, cursorY2 / 1, 800L);
						return;
					}
					return;
				}

			case 1:
				if (x < 0 || y < 0) {
					rotateWheel(-1);
					return;
				}

				rotateWheel(1);
				return;

			default:
				break;
		}
	}
}
