/*
 * Runs a surface-based game: run waits three seconds, builds the GameView and GlobalState, starts
 * the GameView on a loader thread and draws one frame. Frames are painted into an 800x480
 * off-screen bitmap through a CanvasPainter and scaled onto the surface with the matrix that
 * setScreenSize builds, so setScreenSize must run before render. handleTouch maps raw screen
 * coordinates into the same 800x480 space and, during play, gives up to two pointers ownership of
 * the joystick, fire button and skill buttons through joystickId, fireId and otherId, mirroring
 * the result into GameState and the hero. The surface holder is the lock shared by render,
 * setScreenSize, pause and resumeGame.
 */
package com.obvator.sanguo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.VelocityTracker;

import java.util.Vector;

import com.galvilin.GameState;
import com.galvilin.GameView;
import com.galvilin.GeometryUtils;
import com.galvilin.GlobalState;
import com.galvilin.MessageDialog;
import game.ui.graphics.CanvasPainter;

public class GameThread extends Thread {

	private boolean enabled = false;

	/**
	 * Static, so it is shared across instances; pause sets it and resumeGame clears it.
	 */
	public static boolean paused = false;

	/**
	 * Physical surface size recorded by setScreenSize; it stays 1 until that call.
	 */
	private int screenHeight = 1;

	private int screenWidth = 1;

	/**
	 * Set by each constructor call, so getInstance returns the most recently created thread.
	 */
	public static GameThread instance = null;

	public GameView game = null;

	public GlobalState manager = null;

	public boolean released = false;

	/**
	 * Logical 800x480 frame the game paints into; drawFrame scales it onto the real surface.
	 */
	Bitmap backBuffer;

	Canvas bufferCanvas;

	/**
	 * Canvas locked by render and handed back in render's finally block.
	 */
	private Canvas lockedCanvas = null;

	CanvasPainter renderer;

	Thread loaderThread = null;

	private SurfaceHolder holder;

	private Context context;

	private Handler handler;

	/**
	 * Maps the logical 800x480 buffer to physical pixels, using the scaleX and scaleY ratios set
	 * in initBuffer.
	 */
	private Matrix scaleMatrix = new Matrix();

	/**
	 * When true, a press in the lower-left zone re-anchors the joystick where the finger lands;
	 * when false, the press is measured against an existing startPoint with the extra tolerance.
	 */
	public boolean fixedMode = false;

	public static Vector queue = new Vector();

	/**
	 * Physical-to-logical ratio for drawing; for a 1280x720 surface scaleX is 1.6 and scaleY is
	 * 1.5.
	 */
	public static float scaleX = 1;

	public static float scaleY = 1;

	public Point anchor = null;

	/**
	 * First-press position of pointer 0 (firstTouch) and pointer 1 (secondTouch), or (-1, -1) when
	 * none; each is only written while its x is -1, so a later press does not overwrite it.
	 */
	public static Point firstTouch = new Point(-1, -1);
	public static Point secondTouch = new Point(-1, -1);

	/**
	 * Joystick anchor in logical coordinates; (-1, -1) in fixed mode when no joystick is shown.
	 */
	public Point startPoint = null;

	/**
	 * Centre of the fire button; handleTouch dereferences it in its fire hit tests, so it must be
	 * non-null before a play touch gets that far.
	 */
	public Point center = null;

	/**
	 * Current joystick knob position; updateCursor keeps it within reach of startPoint.
	 */
	public Point currentPoint = null;

	/**
	 * In non-fixed mode this is subtracted from the press distance, so a press up to maxRadius +
	 * tolerance = 170 units from startPoint still grabs the joystick.
	 */
	public byte tolerance = 100;

	/**
	 * Joystick reach in logical units; it also seeds minX and bottomMargin when the object is
	 * built.
	 */
	public short maxRadius = 70;

	public short fireRadius = 50;

	/**
	 * -1 while no pointer holds the joystick; otherwise the pointer index (0 or 1) holding it;
	 * fireId and otherId follow the same rule for the fire and skill buttons.
	 */
	public byte joystickId = -1;

	public byte fireId = -1;

	public byte otherId = -1;

	/**
	 * Pointer indexes passed to MotionEvent.getX and getY in the two-pointer branch.
	 */
	final byte idPrimary = 0;

	final byte idSecondary = 1;

	boolean pointer1Down = false;

	boolean pointer2Down = false;

	public GameThread(SurfaceHolder surfaceHolder, Context context,
			Handler handler) {
		holder = surfaceHolder;
		this.context = context;
		this.handler = handler;
		GameThread.instance = this;
	}

	public void restoreState(Bundle savedState) {
	}

	public void saveState(Bundle map) {
	}

	public static GameThread getInstance() {
		return instance;
	}

	/**
	 * GameView.viewWidth and viewHeight must already be set; setScreenSize sets them to 800x480
	 * just before calling this.
	 */
	private void initBuffer(float SX, float SY) {
		backBuffer = Bitmap.createBitmap(GameView.viewWidth,
				GameView.viewHeight, Bitmap.Config.ARGB_8888);
		bufferCanvas = new Canvas(backBuffer);
		scaleX = SX;
		scaleY = SY;
		scaleMatrix.setScale(SX, SY);
	}

	/**
	 * The painter is created once and bound to whichever bufferCanvas exists at that moment; the
	 * game draws at logical size, then the whole bitmap is scaled onto the surface.
	 */
	private void drawFrame(Canvas canvas) {
		if (renderer == null) {
			renderer = new CanvasPainter(this.bufferCanvas);
		}
		game.paint(renderer);
		// Anti-aliasing and bitmap filtering smooth the scaled-up frame instead of stretching
		// pixels bluntly.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		canvas.drawBitmap(backBuffer, scaleMatrix, null);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Runs under the holder lock so a frame is never drawn while the buffer and scale factors are
	 * being replaced.
	 */
	public void setScreenSize(int width, int height) {
		synchronized (holder) {
			screenWidth = width;
			screenHeight = height;

			// The physical size is kept in GameView.touchX and touchY and used as the divisor
			// below.
			GameView.touchX = width;
			GameView.touchY = height;

			Log.i("GameThread screenWidth", "" + GameView.touchX);
			Log.i("GameThread screenHeight", "" + GameView.touchY);

			GameView.viewWidth = 800;
			GameView.viewHeight = 480;
			
			// Touch scale goes physical to logical: on a 1280x720 surface scaleFactorX is 800/1280
			// = 0.625, so a raw x of 640 becomes 400.
			scaleFactorX = (float) GameView.viewWidth / GameView.touchX;
			scaleFactorY = (float) GameView.viewHeight / GameView.touchY;

			// Drawing uses the inverse ratio, logical to physical: 1280/800 = 1.6 and 720/480 =
			// 1.5.
			initBuffer((float) width / GameView.viewWidth, (float) height
					/ GameView.viewHeight);

			Log.e("scale", ((float) width / GameView.viewWidth) + ","
					+ ((float) height / GameView.viewHeight));
		}
	}

	/**
	 * Field initialisers run in declaration order, so minX and bottomMargin copy maxRadius (70) at
	 * construction; later changes to maxRadius do not reach them.
	 */
	public short minX = maxRadius;

	/**
	 * A fixed-mode joystick only starts below y = 150 and left of the screen's horizontal centre.
	 */
	public short zoneY = 150;

	public short bottomMargin = maxRadius;

	/**
	 * -1 until setScreenSize computes the real ratio.
	 */
	float scaleFactorX = -1;

	float scaleFactorY = -1;

	private VelocityTracker velocityTracker = null;

	/**
	 * Velocity cap passed to computeCurrentVelocity; it is set to 60 each time a movement is
	 * recorded.
	 */
	int maxVelocity = 0;

	/**
	 * 记录触摸移动，用于计算速度
	 * 
	 * @param event
	 */
	private void recordVelocity(MotionEvent event) {
		// The tracker is obtained lazily and keeps collecting movements until
		// recycleVelocityTracker runs on release.
		maxVelocity = 60;
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}

		// 记录速度信息
		velocityTracker.addMovement(event);
	}

	/**
	 * 回收VelocityTracker
	 */
	void recycleVelocityTracker() {
		// The tracker is cleared, returned to the pool and set to null, so the next recordVelocity
		// obtains a fresh one.
		if (velocityTracker != null) {
			// Return a VelocityTracker object back to be re-used by others.
			velocityTracker.clear();
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * If the finger is within maxRadius of startPoint the knob sits under it; otherwise
	 * currentPoint is replaced by the point GeometryUtils.projectPoint returns for startPoint, the
	 * touch and a length of maxRadius - 15 (55). The id argument is not read.
	 */
	public void updateCursor(int distance, int id, int x, int y) {
		if (distance <= maxRadius) {
			currentPoint.set(x, y);
		} else {
			currentPoint = GeometryUtils.projectPoint(startPoint, new Point(x,
					y), maxRadius - 15);
		}
	}

	/**
	 * 多点触控
	 * 
	 * @param event
	 */
	public boolean handleTouch(MotionEvent event) {
		// 根据ratio进行点坐标变换
		int touchX = (int) event.getX();
		int touchY = (int) event.getY();

		// Compound assignment truncates the float result back to int, so 640 * 0.625 gives exactly
		// 400.
		if (scaleFactorX != 1 || scaleFactorY != 1) {
			touchX *= scaleFactorX;
			touchY *= scaleFactorY;
		}

		// Passed as both numeric arguments of hero.bitField, which must return 4 for the play
		// controls to apply.
		byte btn_code = 0;

		// on-screen joystick and buttons while gameState is 101 and no dialog is open
		if (game.hero != null
				&& GameView.gameState == 101
				&& game.hero.bitField(btn_code, btn_code, false) == 4
				&& MessageDialog.lines == null) {

			// Only events with exactly one or two pointers change control ownership; any other
			// count goes straight to the final sync.
			int pointerCount = event.getPointerCount();
			int motionEventAction = event.getAction();
			int firstPointerID = idPrimary;
			int secondPointerID = idSecondary;

			if (pointerCount == 1) {
				int x = (int) event.getX(idPrimary);
				int y = (int) event.getY(idPrimary);

				if (scaleFactorX != 1 || scaleFactorY != 1) {
					x *= scaleFactorX;
					y *= scaleFactorY;
				}
				switch (motionEventAction) {
				// A fresh single press tries the joystick first, then the fire button, then the
				// skill buttons, and game.onPress is called whichever one it hits.
				case MotionEvent.ACTION_DOWN:
					short distance;
					if (fixedMode) {
						// Anchor clamping example: a press at (30, 450) gives the anchor (70,
						// 410), because minX is 70 and 480 - 70 = 410; its distance of about 56 is
						// within 70, so the joystick is taken.
						if ((x < GameView.viewWidth / 2) && (y > zoneY)) {
							int startX = ((x < minX) ? minX : x);
							int startY = ((y > (GameView.viewHeight - bottomMargin)) ? (GameView.viewHeight - bottomMargin)
									: y);

							startPoint = new Point(startX, startY);
							currentPoint = new Point(x, y);
							GameState.cursorPoint = new Point(startPoint.x, startPoint.y);
							distance = (short) GeometryUtils.distance(startPoint.x,
									startPoint.y, x, y);
						} else {
							startPoint = new Point(-1, -1);
							currentPoint = new Point(-1, -1);

							// Outside the zone the distance is forced past maxRadius, so the
							// joystick cannot be taken.
							distance = (short) (maxRadius + 100);
						}
					} else {
						// Relies on startPoint already being set when not in fixed mode.
						distance = (short) (GeometryUtils.distance(startPoint.x,
								startPoint.y, x, y) - tolerance);
					}

					if (distance <= maxRadius) {
						if (GameThread.firstTouch.x == -1)
							GameThread.firstTouch = new Point(x, y);

						if (joystickId == -1) {
							joystickId = 0;
							currentPoint = new Point(x, y);
							GameState.targetPoint = new Point(currentPoint);
						}
					}
					// The fire button is only tested when the joystick did not claim the press.
					if ((joystickId == -1)
							&& ((short) GeometryUtils.distance(
									(int) center.x,
									(int) center.y, x, y) < fireRadius)) {
						if (GameThread.firstTouch.x == -1)
							GameThread.firstTouch = new Point(x, y);

						if ((fireId == -1) && (!game.hero.fireDisabled)) {
							fireId = 0;
						}
					}
					// hero.pickTouchAction returns 0 for no button; any other value is stored in
					// posSkill as the chosen skill.
					if (joystickId == -1 && fireId == -1) {
						byte otherButtonNo = game.hero.hero.pickTouchAction(x, y);

						if (otherButtonNo != 0) {
							if (GameThread.firstTouch.x == -1)
								GameThread.firstTouch = new Point(x, y);

							if (otherId == -1) {
								otherId = 0;
								game.hero.hero.posSkill = otherButtonNo;
							}
						}
					}
					game.onPress(x, y);
					break;
				case MotionEvent.ACTION_MOVE:
					// dragLocked stays true until the pointer is lifted or cancelled.
					game.dragLocked = true;
					if (joystickId != -1) {
						// If one finger somehow holds both controls: leaving the joystick zone
						// drops the joystick and returns early; otherwise the fire hold is dropped
						// and the position goes to setTouchPoint.
						if (fireId != -1) {
							if (x >= GameView.viewWidth / 2 || y <= zoneY) {
								joystickId = -1;
								game.hero.hero.attTarget = -1;
								if (fixedMode)
									currentPoint = new Point(-1, -1);
								else
									currentPoint = new Point(startPoint);
								GameState.targetPoint = new Point(currentPoint);
								GameState.cursorPoint = new Point(startPoint);
								System.out.println("出事了 yaogan_id"+joystickId+"  fire_id=="+fireId);
								game.onDrag(x, y);
								return false;
							}
							fireId = -1;
							game.hero.hero.defTarget = -1;
							System.out.println("出事了 yaogan_id"+joystickId+"  fire_id=="+fireId);
							game.setTouchPoint((short) x, (short) y);
						}

						// The knob follows the finger, clamped by updateCursor.
						distance = (short) GeometryUtils.distance(startPoint.x,
								startPoint.y, x, y);
						updateCursor(distance, joystickId, x, y);
						game.onDrag(x, y);
					} else if (fireId != -1) {
						game.onDrag(x, y);
					} else {
						// Moving a finger that holds neither the joystick nor fire cancels any
						// skill-button hold.
						otherId = -1;
					}

					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Lifting the last finger clears every ownership and hero target, then the
					// knob snaps back to the anchor.
					game.dragLocked = false;
					firstTouch = new Point(-1, -1);
					secondTouch = new Point(-1, -1);
					joystickId = -1;
					fireId = -1;
					otherId = -1;
					pointer1Down = false;
					pointer2Down = false;

					game.hero.hero.defTarget = -1;
					game.hero.hero.attTarget = -1;
					game.hero.hero.posSkill = -1;
					game.onRelease(0, 0);

					// In fixed mode the anchor is discarded, so the knob and GameState.targetPoint
					// become (-1, -1).
					if (fixedMode) {
						startPoint = new Point(-1, -1);
					}

					currentPoint = new Point(startPoint);
					GameState.targetPoint = new Point(currentPoint);

					break;
				default:
					break;
				}
			}

			// Both pointers are scaled the same way as the single-pointer case.
			if (pointerCount == 2) {
				int x1 = (int) event.getX(firstPointerID);
				int y1 = (int) event.getY(firstPointerID);

				if (scaleFactorX != 1 || scaleFactorY != 1) {
					x1 *= scaleFactorX;
					y1 *= scaleFactorY;
				}

				int x2 = (int) event.getX(secondPointerID);
				int y2 = (int) event.getY(secondPointerID);

				if (scaleFactorX != 1 || scaleFactorY != 1) {
					x2 *= scaleFactorX;
					y2 *= scaleFactorY;
				}

				switch (motionEventAction) {
				// Each held control follows the pointer index that owns it: 0 uses (x1, y1) and 1
				// uses (x2, y2).
				case MotionEvent.ACTION_MOVE:
					if (joystickId != -1) {
						int newX = (joystickId == 0) ? x1 : x2;
						int newY = (joystickId == 0) ? y1 : y2;

						updateCursor((short) GeometryUtils.distance(startPoint.x,
								startPoint.y, newX, newY), joystickId, newX, newY);
						game.onDrag(newX, newY);
					}

					if (fireId != -1) {
						if (fireId == 0) {
							game.onDrag(x1, y1);
						} else {
							game.onDrag(x2, y2);
						}
					}

					// A skill-button hold passes its pointer's position to setTouchPoint once, on
					// the first two-finger move, and is then released.
					if (otherId != -1) {
						System.out.println("出事了 other_id"+otherId);
						game.setTouchPoint((short) (otherId != 0 ? x2 : x1),
								(short) (otherId != 0 ? y2 : y1));

						otherId = -1;
					}

					break;

				// Pointer 0 comes down while another pointer is down: it tries the joystick, fire
				// and skill in that order and returns as soon as one is claimed.
				case MotionEvent.ACTION_POINTER_1_DOWN:
					if (joystickId == -1) {
						int distance;
						if (fixedMode) {
							if ((x1 < GameView.viewWidth / 2) && (y1 > zoneY)) {
								int startX = ((x1 < minX) ? minX : x1);
								int startY = ((y1 > (GameView.viewHeight - bottomMargin)) ? (GameView.viewHeight - bottomMargin)
										: y1);

								startPoint = new Point(startX, startY);
								currentPoint = new Point(x1, y1);
								GameState.cursorPoint = new Point(startPoint.x, startPoint.y);
								distance = GeometryUtils.distance(startPoint.x, startPoint.y,
										x1, y1);
							} else {
								startPoint = new Point(-1, -1);
								currentPoint = new Point(-1, -1);

								distance = (short) (maxRadius + 100);
							}
						} else {
							distance = (short) (GeometryUtils.distance(startPoint.x,
									startPoint.y, x1, y1) - tolerance);
						}

						if (distance <= maxRadius) {
							if (GameThread.firstTouch.x == -1)
								GameThread.firstTouch = new Point(x1, y1);

							joystickId = 0;
							// The hero's attTarget and defTarget hold the index of the pointer
							// owning that control, or -1.
							game.hero.hero.attTarget = joystickId;
							currentPoint = new Point(x1, y1);
							GameState.targetPoint = new Point(currentPoint);
							game.onPress(x1, y1);
							return true;
						}
					}

					if ((fireId == -1)
							&& (!game.hero.fireDisabled)
							&& (GeometryUtils.distance(center.x,
									center.y, x1, y1) <= fireRadius)) {
						if (GameThread.firstTouch.x == -1) {
							GameThread.firstTouch = new Point(x1, y1);
						}
						fireId = 0;
						game.hero.hero.defTarget = fireId;
						game.onPress(x1, y1);
						return true;
					}
					if (otherId == -1) {
						byte otherBtnId = game.hero.hero.pickTouchAction(x1, y1);

						if (otherBtnId != 0) {
							if (GameThread.firstTouch.x == -1) {
								GameThread.firstTouch = new Point(x1, y1);
							}
							otherId = 0;
							game.hero.hero.posSkill = otherBtnId;
							game.onPress(x1, y1);
							return true;
						}
					}

					System.out.println("ID为0的第一个键作为一个瞎点按下去鸟");

					break;

				// Lifting pointer 0 frees whatever it held; fire and skill holds hand the
				// remaining pointer's (x2, y2) to setTouchPoint.
				case MotionEvent.ACTION_POINTER_1_UP:

					pointer1Down = false;

					firstTouch = new Point(-1, -1);

					if (joystickId == 0) {
						joystickId = -1;
						pointer1Down = false;
						game.hero.hero.attTarget = -1;

						if (fixedMode)
							startPoint = new Point(-1, -1);

						currentPoint = new Point(startPoint);
						GameState.targetPoint = new Point(currentPoint);

						return true;
					} else if (fireId == 0) {
						fireId = -1;
						game.hero.hero.defTarget = -1;

						game.setTouchPoint((short) x2, (short) y2);
						return true;
					} else if (otherId == 0) {
						otherId = -1;
						game.hero.hero.posSkill = -1;

						game.setTouchPoint((short) x2, (short) y2);
						return true;
					}

					System.out.println("是一个瞎点作为第一个点抬起来了"+pointerCount+"yaogan_id ="+joystickId+" fire_id=="+fireId);

					break;

				// Same claim order as the pointer-0 case, but for pointer index 1, recorded in
				// secondTouch.
				case MotionEvent.ACTION_POINTER_2_DOWN:
					pointer1Down = true;

					if (joystickId == -1) {
						int distance;
						if (fixedMode) {
							if ((x2 < GameView.viewWidth / 2) && (y2 > zoneY)) {
								int startX = ((x2 < minX) ? minX : x2);
								int startY = ((y2 > (GameView.viewHeight - bottomMargin)) ? (GameView.viewHeight - bottomMargin)
										: y2);

								startPoint = new Point(startX, startY);
								currentPoint = new Point(x2, y2);
								GameState.cursorPoint = new Point(startPoint.x, startPoint.y);
								distance = GeometryUtils.distance(startPoint.x, startPoint.y,
										x2, y2);
							} else {
								startPoint = new Point(-1, -1);
								currentPoint = new Point(-1, -1);

								distance = (short) (maxRadius + 100);
							}
						} else {
							distance = (short) (GeometryUtils.distance(startPoint.x,
									startPoint.y, x2, y2) - tolerance);
						}

						if (distance <= maxRadius) {
							if (GameThread.secondTouch.x == -1) {
								GameThread.secondTouch = new Point(x2, y2);
							}
							joystickId = 1;
							game.hero.hero.attTarget = joystickId;
							currentPoint = new Point(x2, y2);
							GameState.targetPoint = new Point(currentPoint);
							game.onPress(x2, y2);
							return true;
						}
					}

					if ((fireId == -1)
							&& (!game.hero.fireDisabled)
							&& (GeometryUtils.distance(center.x,
									center.y, x2, y2) < fireRadius)) {
						if (GameThread.secondTouch.x == -1) {
							GameThread.secondTouch = new Point(x2, y2);
						}
						fireId = 1;
						game.hero.hero.defTarget = fireId;
						game.onPress(x2, y2);
						return true;
					}
					if (otherId == -1) {
						byte otherBtnId = game.hero.hero.pickTouchAction(x2, y2);

						if (otherBtnId != 0) {
							if (GameThread.secondTouch.x == -1) {
								GameThread.secondTouch = new Point(x2, y2);
							}
							otherId = 1;
							game.hero.hero.posSkill = otherBtnId;
							game.onPress(x2, y2);
							return true;
						}
					}

					break;

				// Mirrors the pointer-0 release for index 1, handing the remaining pointer's (x1,
				// y1) to setTouchPoint.
				case MotionEvent.ACTION_POINTER_2_UP:
					pointer1Down = false;

					secondTouch = new Point(-1, -1);

					if (joystickId == 1) {
						joystickId = -1;
						pointer2Down = false;
						game.hero.hero.attTarget = -1;
						if (fixedMode)
							startPoint = new Point(-1, -1);

						currentPoint = new Point(startPoint);
						GameState.targetPoint = new Point(currentPoint);

						return true;
					} else if (fireId == 1) {
						fireId = -1;
						game.hero.hero.defTarget = -1;
						game.setTouchPoint((short) x1, (short) y1);
						return true;
					} else if (otherId == 1) {
						otherId = -1;
						game.hero.hero.posSkill = -1;
						game.setTouchPoint((short) x1, (short) y1);
						return true;
					}
					break;

				default:
					break;
				}
			}

			// Reached when a case breaks instead of returning; it re-syncs the target point and
			// hero targets with the current ownership.
			if (game != null && game.hero != null && currentPoint != null) {
				GameState.targetPoint = new Point(currentPoint.x , currentPoint.y );
				game.hero.hero.attTarget = joystickId;
				game.hero.hero.defTarget = fireId;
			}
			return true;
		}

		// Outside play, raw touches drive press, drag and release, while velocity is tracked for
		// fling-style selection.
		event.getAction();
		recordVelocity(event);
		VelocityTracker tracker = velocityTracker;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			game.onPress(touchX, touchY);
			game.dragLocked = false;
		} else if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			game.dragLocked = false;
			// a HUD button pressed in play may be released over the menu or prompt it opened
			otherId = -1;
			joystickId = -1;
			fireId = -1;
			if (game.hero != null
					&& game.hero.hero != null) {
				game.hero.hero.posSkill = -1;
				game.hero.hero.attTarget = -1;
				game.hero.hero.defTarget = -1;
				// On release the last computed velocity sets selection: an x velocity of 25.7
				// casts to 25, giving selectRow 25 and selectCol 1. Because of the 60 cap, the
				// byte casts stay in range.
				game.hero.hero.selectRow = (byte) Math
						.abs((byte) velocityTracker.getXVelocity());
				if ((byte) velocityTracker.getXVelocity() > 0)
					game.hero.hero.selectCol = 1;
				else if ((byte) velocityTracker.getXVelocity() < 0)
					game.hero.hero.selectCol = -1;
				else
					game.hero.hero.selectCol = 0;
				game.hero.hero.selectPage = (byte) Math
						.abs((byte) velocityTracker.getYVelocity());
				if ((byte) velocityTracker.getYVelocity() > 0)
					game.hero.hero.selectMode = 1;
				else if ((byte) velocityTracker.getYVelocity() < 0)
					game.hero.hero.selectMode = -1;
				else
					game.hero.hero.selectMode = 0;
			}
			// The tracker is recycled before onRelease so the next gesture starts with no history.
			recycleVelocityTracker();
			game.onRelease(touchX, touchY);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Velocity is in raw screen pixels per 40 ms, capped at 60, because the event itself
			// is not rescaled.
			velocityTracker.computeCurrentVelocity(40, maxVelocity);
			game.onDrag(touchX, touchY);
		}

		return true;
	}

	public void pause() {
		// Holding the holder lock keeps pausing from overlapping a frame or a resize; once
		// released is set, nothing happens.
		synchronized (holder) {
			if (!released) {
				System.gc();
				paused = true;
				game.pauseGame();
			}
		}
	}

	public void resumeGame() {
		// Resuming is skipped until initGame has created the game.
		synchronized (holder) {
			if (!released) {
				System.gc();
				if (this.game != null) {
					paused = false;
					game.resumeGame();
				}
			}
		}
	}

	public void render() {
		try {
			// Drawing runs under the holder lock, and the canvas is posted back in finally even if
			// painting throws; exceptions are only printed.
			lockedCanvas = holder.lockCanvas();
			synchronized (holder) {
				drawFrame(lockedCanvas);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// do this in a finally so that if an exception is thrown
			// during the above, we don't leave the Surface in an
			// inconsistent state
			if (lockedCanvas != null) {
				holder.unlockCanvasAndPost(lockedCanvas);
			}
		}
	}

	public void startLoading() {
		// GameView is used as the Runnable, so initGame must already have created it.
		loaderThread = new Thread(game);
		loaderThread.start();
	}

	public void initGame() {
		manager = new GlobalState();
		game = new GameView();
		// Registers the new GameView with GlobalState so other code can reach it through
		// GlobalState.state.
		GlobalState.state = this.game;
	}

	/**
	 * 重置操作
	 */
	public void resetTouchState() {

		// Needs game.hero.hero to be non-null, because the hero targets are cleared at the end.
		joystickId = -1;
		fireId = -1;
		pointer1Down = false;
		pointer2Down = false;

		firstTouch = new Point(-1, -1);
		secondTouch = new Point(-1, -1);

		// The knob returns to the anchor, or to (-1, -1) when no anchor exists.
		if (startPoint == null) {
			currentPoint = new Point(-1, -1);
		} else {
			currentPoint = new Point(startPoint);
		}
		// In fixed mode the shared target and cursor are hidden rather than left at the old
		// anchor.
		if (fixedMode) {
			GameState.targetPoint = new Point(-1, -1);
			GameState.cursorPoint = new Point(-1, -1);
		} else {
			GameState.targetPoint = new Point(currentPoint.x , currentPoint.y);
			GameState.cursorPoint = new Point(currentPoint.x , currentPoint.y);

		}

		game.hero.hero.attTarget = -1;
		game.hero.hero.defTarget = -1;
		game.hero.hero.posSkill = -1;
		System.out.println("清理一哈!!!!!!!");
	}

	/**
	 * 线程执行区域
	 */
	@Override
	public void run() {
		// Busy-waits for 3000 ms, then sets up the game, starts its loader thread and draws one
		// frame before returning.
		long time = System.currentTimeMillis();
		while ((System.currentTimeMillis() - time < 3000)) {

		}

		initGame();
		startLoading();
		render();
	}
}
