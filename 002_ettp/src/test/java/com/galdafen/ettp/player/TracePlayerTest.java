package com.galdafen.ettp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.eclipse.swt.widgets.Display;
import org.junit.Test;

/**
 * The player over a page that answers from a PositionMap of element lines 3, 8 and 15, as the
 * pages do, next to a hidden page, which answers -1.
 */
public class TracePlayerTest {

	/**
	 * JUnit makes a new test instance for each test, so each player() call fills a fresh map.
	 */
	private final PositionMap elements = new PositionMap();

	private TracePlayer player() {
		elements.putElement(3, "a");
		elements.putElement(8, "b");
		elements.putElement(15, "c");
		TracePlayer player = new TracePlayer();
		player.addTracePlayerListener(new TracePlayerListener() {
			public void lineChanged(TracePlayer tracePlayer, int previousLine, int currentLine) {
			}

			public int getNextElementLine(TracePlayer tracePlayer, int line) {
				return elements.getNextElementLine(line);
			}

			public int getPreviousElementLine(TracePlayer tracePlayer, int line) {
				return elements.getPreviousElementLine(line);
			}
		});
		player.addTracePlayerListener(new TracePlayerListener() {
			public void lineChanged(TracePlayer tracePlayer, int previousLine, int currentLine) {
			}

			public int getNextElementLine(TracePlayer tracePlayer, int line) {
				return -1;
			}

			public int getPreviousElementLine(TracePlayer tracePlayer, int line) {
				return -1;
			}
		});
		player.init(20);
		return player;
	}

	@Test
	public void stepsFromElementLineToElementLine() {
		TracePlayer player = player();
		player.setCurrentLine(10);
		assertEquals("b", elements.getElement(10));

		player.stepForward();
		assertEquals(15, player.getCurrentLine());
		// No element follows 15 and none precedes 3, so the player can go no further in that
		// direction.
		assertFalse(player.canStepForward());
		player.stepBack();
		assertEquals(8, player.getCurrentLine());
		player.stepBack();
		assertEquals(3, player.getCurrentLine());
		assertFalse(player.canStepBack());
	}

	@Test
	public void playStepsOnTheDisplayToTheLastElementAndStops() throws InterruptedException {
		Display display = Display.getDefault();
		TracePlayer player = player();
		// 20 ms between steps; the 5 s limit below leaves ample margin.
		player.setDelay(20);
		player.play();
		long end = System.currentTimeMillis() + 5000;
		// canStop stays true while playing, so the loop runs the display until play ends or time
		// runs out.
		while (player.canStop() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				Thread.sleep(2);
			}
		}
		assertFalse(player.canStop());
		assertEquals(15, player.getCurrentLine());
	}
}
