import static org.junit.Assert.*;

import org.junit.Test;

import processing.core.PGraphicsJava2D;

/**
 * Plays a real fling, with its own resources and its sound on the ALSA stand-in, on the test's
 * own thread: handleDraw() runs setup() on the first frame and draw() on every one after, as the
 * animation thread does, and keys go to keyPressed() with key and keyCode set as Processing sets
 * them.
 */
public class flingTest {

	//a sketch that has been through setup(), its chances seeded.
	static fling start(){
		fling f=new fling();
		f.g=new PGraphicsJava2D();  //the renderer init() makes, without init()'s own thread
		f.g.setParent(f);
		f.g.setSize(100,100);
		f.loop();
		f.handleDraw();
		f.randomSeed(1);
		return f;
	}

	@Test
	public void startShowsTheTitleWithTheAmbienceLooping(){
		fling f=start();
		f.handleDraw();
		assertEquals(600,f.width);
		assertEquals(f.START,f.gameState);
		assertTrue(f.ambi.isPlaying());
		assertNotNull(f.g.textFont);
		assertEquals(f.imgTitle.get(300,300),f.g.get(300,300));
	}
}
