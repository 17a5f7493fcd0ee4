import static org.junit.Assert.*;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PGraphicsJava2D;

/**
 * Plays a real fling, with its own resources and its sound on the ALSA stand-in, on the test's
 * own thread: handleDraw() runs setup() on the first frame and draw() on every one after, as the
 * animation thread does, and keys go to keyPressed() with key and keyCode set as Processing sets
 * them.
 */
public class flingTest {

	fling f;

	@Before
	public void start(){
		f=new fling();
		f.g=new PGraphicsJava2D();  //the renderer init() makes, without init()'s own thread
		f.g.setParent(f);
		f.g.setSize(100,100);
		// handleDraw() only draws a frame while the sketch loops or a redraw is pending, so
		// without this the frames below would do nothing.
		f.loop();
		f.handleDraw();
		// Seeding after the first frame fixes every random draw the tests make from here on, so
		// egg cells and hatch timing repeat from run to run.
		f.randomSeed(1);
	}

	@After
	public void close(){
		// A test that disposes the sketch itself sets f to null first, so this check keeps it from
		// being disposed a second time.
		if (f!=null){
			f.dispose();
		}
	}

	void frames(int n){
		for (int i=0;i<n;i++){
			f.handleDraw();
		}
	}

	void press(char key,int keyCode){
		f.key=key;
		f.keyCode=keyCode;
		f.keyPressed();
	}

	void press(char key){
		// Processing sets keyCode to the upper-case code for letters, so 'x' goes with 88; a space
		// stays 32.
		press(key,Character.toUpperCase(key));
	}

	/**
	 * Returns the first guy of that kind in list order, or null when there is none.
	 */
	fling.guy find(Class<?> kind){
		for (fling.guy g:f.guys){
			if (kind.isInstance(g)){
				return g;
			}
		}
		return null;
	}

	void assertAt(int x,int y,fling.guy g){
		// Compared as strings, so a failure shows both coordinates, as "3,10" against "4,10".
		assertEquals(x+","+y,g.xSquare+","+g.ySquare);
	}

	// PLAYING A GAME

	@Test
	public void startShowsTheTitleWithTheAmbienceLooping(){
		f.handleDraw();
		assertEquals(600,f.width);
		assertEquals(f.START,f.gameState);
		assertTrue(f.ambi.isLooping());
		assertFalse(f.groove.isLooping());
		assertNotNull(f.g.textFont);
		assertEquals(f.imgTitle.get(300,300),f.g.get(300,300));
	}

	@Test
	public void spaceStartsAFreshGameWithTheGameMusic(){
		press(' ');
		assertEquals(f.RUNNING,f.gameState);
		assertEquals(2,f.guys.size());
		assertAt(3,10,find(fling.downer.class));
		assertAt(17,3,find(fling.upper.class));
		assertEquals(0,f.lifepoints);
		assertEquals(2,f.numberBorn);  //the two guys it starts with
		assertEquals(0,f.numberKilled);
		assertEquals(f.NOTURN,f.nextTurn);
		assertTrue(f.groove.isLooping());
	}

	@Test
	public void eachRoundTheLifeformsMoveAndScore(){
		press(' ');
		frames(30);
		assertAt(4,10,find(fling.downer.class));  //walks right, the only way open on its wall
		assertAt(17,2,find(fling.upper.class));   //rises to the wall above it
		assertEquals(1,f.lifepoints);
	}

	@Test
	public void eggsAppearOnBlankCellsAndHatch(){
		press(' ');
		f.chance=1;
		frames(10);
		assertEquals(1,f.eggs.size());
		assertEquals(3,f.numberBorn);
		fling.egg e=f.eggs.iterator().next();
		assertEquals(f.EMPTY,f.world[e.x][e.y]);
		frames(30);
		assertEquals(3,f.guys.size());
		assertFalse(f.eggs.contains(e));
		boolean hatched=false;
		for (fling.guy g:f.guys){
			hatched|=g.xSquare==e.x&&g.ySquare==e.y;
		}
		assertTrue(hatched);
	}

	@Test
	public void xTurnsTheWorldClockwiseAtTheRoundBoundary(){
		press(' ');
		press('x');
		frames(35);
		assertTrue(f.rot>0);  //the hull swings
		frames(5);
		assertEquals(0,f.rot,0);
		assertArrayEquals(f.rotateWorldCW(f.getWorld()),f.world);
		assertAt(8,4,find(fling.downer.class));  //(4,10) turned
		assertEquals(f.NOTURN,f.nextTurn);
	}

	@Test
	public void hudShowsTheTimeAndTheQueuedTurn(){
		press(' ');
		press('z');
		frames(15);
		assertEquals(f.color(80,180,80),f.g.get(403,24));  //time box, green
		assertTrue(f.green(f.g.get(68,563))<10);            //Z, red when queued, not white
		// The background is drawn offset by (62,60), so this is the pixel it would show at
		// (100,555) if the bar were not over it.
		assertNotEquals(f.imgBg.get(100-62,555-60),f.g.get(100,555));  //the bar, pinned by the Z arrow
		f.framecount=(int)(f.GAMELASTS-10)*f.FRAMESPERROUND;
		frames(1);
		assertEquals(f.color(180,80,80),f.g.get(403,24));  //red in the last ten seconds
	}

	@Test
	public void theGameEndsAfterTwoMinutes(){
		press(' ');
		// Two frames short of the end: the first frame leaves it running and the second ends it.
		f.framecount=(int)f.GAMELASTS*f.FRAMESPERROUND-2;
		frames(1);
		assertEquals(f.RUNNING,f.gameState);
		frames(1);
		assertEquals(f.ENDING,f.gameState);
		assertEquals(f.guys.size()+f.eggs.size(),f.numberBorn-f.numberKilled);  //saved: all still aboard
		frames(2);
		assertEquals(-2,f.finalanimation);  //the hull slides up
	}

	@Test
	public void spaceOnTheEndingPlaysAgain(){
		press(' ');
		frames(31);
		press('q');
		press(' ');
		assertEquals(f.RUNNING,f.gameState);
		assertEquals(0,f.framecount);
		assertEquals(0,f.lifepoints);
		assertAt(3,10,find(fling.downer.class));
		assertTrue(f.groove.isLooping());
	}

	@Test
	public void endingTheSketchLetsGoOfTheAudio(){
		fling sketch=f;
		// Nulling f hands disposal to this test alone, so the dispose() in close() does not run on
		// it again.
		f=null;
		int open=openLines();
		sketch.dispose();  //what the animation thread calls once Esc or the window's close ends it
		assertTrue(openLines()<open);
	}

	/**
	 * Counts source lines open on every mixer, so it does not depend on which mixer the sketch's
	 * sound went to.
	 */
	static int openLines(){
		int n=0;
		for (Mixer.Info i:AudioSystem.getMixerInfo()){
			n+=AudioSystem.getMixer(i).getSourceLines().length;
		}
		return n;
	}

	// STUCK GUYS AND NEW GAMES

	@Test
	public void aNewbornThatCannotMoveStaysOnItsCell(){
		press(' ');
		fling.guy g=f.new downer(7,10);  //wall under, walls left and right
		f.guys.add(g);
		frames(30);
		assertAt(7,10,g);
	}

	@Test
	public void aNewGameStartsUnturned(){
		press(' ');
		press('x');
		frames(31);
		press('q');
		press(' ');
		assertEquals(0,f.rot,0);
		frames(10);
		assertEquals(0,f.rot,0);
		assertArrayEquals(f.getWorld(),f.world);
	}

	// RULES

	@Test
	public void walkersFollowTheMoveTable(){
		// An empty 19 by 19 grid with one row of wall along y=10.
		f.world=new int[19][19];
		for (int x=0;x<19;x++){
			f.world[x][10]=f.WALL;
		}
		fling.guy d=f.new downer(5,2);
		d.calcMove();
		d.registerMoveOrDie();
		assertAt(5,9,d);  //fall to the wall below
		d.lastDirMoved=f.TURNCCW;
		d.calcMove();
		d.registerMoveOrDie();
		assertAt(4,9,d);  //go on the way it went
		f.world[3][9]=f.WALL;
		d.calcMove();
		d.registerMoveOrDie();
		assertAt(5,9,d);  //wall left: go right
		f.world[6][9]=f.WALL;
		f.world[3][9]=f.EMPTY;
		d.calcMove();
		d.registerMoveOrDie();
		assertAt(4,9,d);  //wall right: go left
		f.world[3][9]=f.WALL;
		f.world[5][9]=f.WALL;
		// Even a guy that cannot move still earns its life point.
		int lifepoints=f.lifepoints;
		d.calcMove();
		d.registerMoveOrDie();
		assertAt(4,9,d);  //walls both sides: stay
		assertEquals(lifepoints+1,f.lifepoints);
		assertFalse(d.isDoomed);
	}

	@Test
	public void levitatorsRiseAndWhatLeavesTheWorldIsDoomed(){
		f.world=new int[19][19];
		f.world[5][1]=f.WALL;
		fling.guy u=f.new upper(5,8);
		u.calcMove();
		u.registerMoveOrDie();
		assertAt(5,2,u);
		fling.guy up=f.new upper(6,8);
		up.calcMove();
		// The guy is doomed as soon as calcMove() finds no wall on its way, with no
		// registerMoveOrDie() call needed.
		assertTrue(up.isDoomed);
		fling.guy down=f.new downer(6,8);
		down.calcMove();
		assertTrue(down.isDoomed);
	}

	@Test
	public void doomedGuysAreRemovedAndCountedAtTheRoundBoundary(){
		press(' ');
		f.guys.add(f.new downer(3,17));  //nothing below it to the bottom edge
		// Doomed guys stay in the list until the thirtieth frame, which closes the round.
		frames(29);
		assertEquals(3,f.guys.size());
		frames(1);
		assertEquals(2,f.guys.size());
		assertEquals(1,f.numberKilled);
	}

	@Test
	public void turnsKeepGuysAndEggsAgainstTheirWalls(){
		int[][] w=f.getWorld();
		int[][] cw=f.rotateWorldCW(w);
		int[][] ccw=f.rotateWorldCCW(w);
		// A clockwise turn followed by a counter-clockwise one gives back the same world.
		assertArrayEquals(w,f.rotateWorldCCW(cw));
		fling.guy g=f.new downer(0,0);
		fling.egg e=f.new egg(0,0);
		for (int x=0;x<19;x++){
			for (int y=0;y<19;y++){
				g.xSquare=e.x=x;
				g.ySquare=e.y=y;
				g.shiftCW();
				e.shiftCW();
				assertEquals(w[x][y],cw[g.xSquare][g.ySquare]);
				assertEquals(w[x][y],cw[e.x][e.y]);
				g.xSquare=e.x=x;
				g.ySquare=e.y=y;
				g.shiftCCW();
				e.shiftCCW();
				assertEquals(w[x][y],ccw[g.xSquare][g.ySquare]);
				assertEquals(w[x][y],ccw[e.x][e.y]);
			}
		}
	}

	@Test
	public void outsideTheGridIsEmpty(){
		f.world=f.getWorld();
		assertEquals(f.WALL,f.getWorldContentsSafely(0,0));
		// Reads off the grid give EMPTY instead of throwing.
		assertEquals(f.EMPTY,f.getWorldContentsSafely(-1,0));
		assertEquals(f.EMPTY,f.getWorldContentsSafely(19,0));
		assertEquals(f.EMPTY,f.getWorldContentsSafely(0,-1));
		assertEquals(f.EMPTY,f.getWorldContentsSafely(0,19));
	}

	@Test
	public void eggsAreLaidTwoCellsFromTheEdge(){
		f.world=f.getWorld();
		for (int i=0;i<200;i++){
			fling.intXandY b=f.findABlankSquare();
			assertTrue(b.x>=2&&b.x<=16&&b.y>=2&&b.y<=16);
			assertEquals(f.EMPTY,f.world[b.x][b.y]);
		}
	}

	@Test
	public void keysInEachState(){
		press('q');
		press('z');
		assertEquals(f.START,f.gameState);
		assertEquals(f.NOTURN,f.nextTurn);
		press(' ');
		frames(5);
		press(' ');
		assertEquals(5,f.framecount);  //space does not restart a running game
		press((char)PApplet.CODED,PApplet.LEFT);
		assertEquals(f.TURNCCW,f.nextTurn);
		press((char)PApplet.CODED,PApplet.RIGHT);
		assertEquals(f.TURNCW,f.nextTurn);
		press('Z');
		assertEquals(f.TURNCCW,f.nextTurn);  //the last key wins
		press('X');
		assertEquals(f.TURNCW,f.nextTurn);
		press('Q');
		assertEquals(f.ENDING,f.gameState);
		// While ending, turn and quit keys are ignored; only space acts.
		press('x');
		press('q');
		assertEquals(f.ENDING,f.gameState);
		press(' ');
		assertEquals(f.RUNNING,f.gameState);
	}
}
