import ddf.minim.AudioPlayer;
import ddf.minim.AudioSnippet;
import ddf.minim.Minim;

import java.util.HashSet;
import java.util.Iterator;

import processing.core.PApplet;
import processing.core.PImage;

public class fling extends PApplet {

	// CONSTANTS

	final int BOXCOUNT=19; //how many boxes in a row for the world.
	final int HEARTLOC=9;  //where the heart is (row and column)
	final int BOXSIZE=25;  //pixel size of the blocks
	final int SCREENSIZE=600; //how many pixels on each side
	final int WORLDCENTERX=300;  //what pixels make the center
	final int WORLDCENTERY=300;
	final int FPS=30;    //how many frames in one second
	final int FRAMESPERROUND=30;  //how many frames before the world turns
	//what the colors of the world mean.
	final int WALL=1;  
	final int HEART=2;
	final int EMPTY=0;
	final int TURNSTEP=10; //on that frame number of the turn,  grab that point
	final float STEPAMOUNT=PI/20; //how large each turning step lurch is

	float GAMELASTS=120;  //how many seconds of gameplay.

	//what some values mean
	final int NOTURN=0;
	final int TURNCW=1;
	final int TURNCCW=-1;
	
	//where the world is located in relation world 0,0 being the center
	final float LEFTOFWORLD=-(BOXSIZE*BOXCOUNT/2.0f);
	final float TOPOFWORLD=-(BOXSIZE*BOXCOUNT/2.0f);
	//states
	final int START=1;
	final int RUNNING=2;
	final int ENDING=3;


	// GAME STATE VARIABLES
	//the world exists as a 2d array.
	int[][] world=new int[BOXCOUNT][BOXCOUNT];  //the world
	int framecount=0;            //how many frames have passed
	float rot=0;                 //how many radians the world is currently rotated
	int nextTurn=NOTURN;         //did the player ask for a turn to occur next turn
	int activeTurn=NOTURN;       // the turn that we're doing. a combination of the location in the current round and whether the player asked.
	PImage imgArrowCW;           //A cache of the clockwise button
	PImage imgArrowCCW;          //A cache of the counterclockwise button
	HashSet<guy> guys=new HashSet<guy>();  //all the guys.
	HashSet<egg> eggs=new HashSet<egg>();  //all the eggs

	PImage imgBg;    //the image of the world.

	

	int gameState=START;      //the current state of the game.

	PImage imgTitle;
	PImage imgEnding;

	int numberBorn;       //how many guys at that point were born.
	int numberKilled;     //how many guys at point were killed.

	float additionalRotateBackground;
	float upcomingRotateBackgroundOffset;

	int finalanimation;    //the final animation of the background of  score screen.
	
	float chance=7; //each round a new egg is made with a chance of 1 in this
	
	int lifepoints = 0; //the player's score

	class downer extends guy {
		
		PImage[] imgWalkingLeft=new PImage[4];
		PImage[] imgWalkingRight=new PImage[4];
		PImage imgFallLeft;
		PImage imgFallRight;


		downer(int xSquare,int ySquare){
			super(xSquare,ySquare);

			// A random start frame and hold time keep new guys from animating in step with each
			// other.
			currentFrame=(int)random(FRAMESOFHOVER);
			timeTilChange=(int)random(FRAMESTOHOLD);

			imgWalkingLeft[0]=loadImage("l_walker1.png");
			imgWalkingLeft[1]=loadImage("l_walker2.png");
			imgWalkingLeft[2]=loadImage("l_walker3.png");
			imgWalkingLeft[3]=loadImage("l_walker4.png");

			imgWalkingRight[0]=loadImage("r_walker1.png");
			imgWalkingRight[1]=loadImage("r_walker2.png");
			imgWalkingRight[2]=loadImage("r_walker3.png");
			imgWalkingRight[3]=loadImage("r_walker4.png");

			imgFallLeft=loadImage("l_walkprefall2.png");
			imgFallRight=loadImage("walkprefall2.png");
		}

		public void calcMove(){
			pixelDeltaX=0;
			pixelDeltaY=0;
			if (!hasBoxUnder(xSquare,ySquare)){
				calcFall();
			}else{
				pickAndMove();		
			}
		}

		int FRAMESOFHOVER=4;  //four frames between hover
		int FRAMESTOHOLD=5;   //five frames between change
		int currentFrame;     //which frame are we on
		int timeTilChange;    //how long until we change
		public void animate(){
			if (dumb)
			{
				if (lastDirMoved==TURNCW){
					img=imgFallRight;
				}else{
					img=imgFallLeft;
				}
				return;
			}
			
			if (lastDirMoved==TURNCW){
				img=imgWalkingRight[currentFrame];
			}else{
				img=imgWalkingLeft[currentFrame];
			}
			timeTilChange--;
			if (timeTilChange<=0){
				timeTilChange=FRAMESTOHOLD;
				currentFrame++;
				if (currentFrame>=FRAMESOFHOVER){
					currentFrame=0;
				}
			}

		}

		public void checkIfDumb(){
			int destBoxY=this.destBoxY;
			// Looks down from the chosen sideways cell: if nothing below it stops the guy, it is
			// already set to drop out of the world and gets the falling picture.
			while(   destBoxY<BOXCOUNT   && (!hasBoxUnder(destBoxX,destBoxY))){
				destBoxY++;
			}
			if (destBoxY==BOXCOUNT){  //this guy has fallen beyond the world into the cold non-world.
				dumb=true;
			}
		}

		public boolean hasBoxUnder(int boxX,int boxY){
			if (getWorldContentsSafely(boxX,boxY+1)==WALL){
				return true;
			}else{
				return false;
			}
		}

		public void calcFall(){
			//we want to find where we're going to book it too.
			destBoxX=xSquare;
			destBoxY=ySquare;
			// The search for a landing row stops at BOXCOUNT, so a guy with no wall below in its
			// column is sent past the bottom edge and marked doomed.
			while(   destBoxY<BOXCOUNT   && (!hasBoxUnder(destBoxX,destBoxY))){
				destBoxY++;
			}
			float startX=LEFTOFWORLD+(xSquare*BOXSIZE);
			float startY=TOPOFWORLD+(ySquare*BOXSIZE);
			float endX,endY;
			if (destBoxY==BOXCOUNT){  //this guy has fallen beyond the world into the cold non-world.
				screamdown();
				isDoomed=true;
				endX=LEFTOFWORLD+(destBoxX*BOXSIZE);
				endY=SCREENSIZE;
			}else{
				endX=LEFTOFWORLD+(destBoxX*BOXSIZE);
				endY=TOPOFWORLD+(destBoxY*BOXSIZE);
			}
			// Falls are spread over 20 steps while only 19 move frames run, so the drawn fall
			// stops slightly short before the cell is committed.
			float moveFrames=20;

			pixelDeltaX=(endX-startX)/moveFrames;
			pixelDeltaY=(endY-startY)/moveFrames;
		}

	}


	class egg {
		int x, y;
		egg(int x, int y){
			c=color(128+random(128),128+random(128),128+random(128));
			counter=3;

			this.x=x;
			this.y=y;
			warpfx();
		}
		public void draw(){
			ellipseMode(CENTER);
			noStroke();
			fill(c);
			ellipse(LEFTOFWORLD+(x*BOXSIZE)+BOXSIZE/2, TOPOFWORLD+(y*BOXSIZE)+BOXSIZE/2, sz, sz);
		}


		float sz=0;
		int c;
		int counter;
		public void animate(){

			counter--;
			if (counter<=0){
				c=color(128+random(128),128+random(128),128+random(128));
				counter=3;
			}
			sz+=1;

		}


		/**
		 * Same coordinate mapping as guy.shiftCW, so eggs stay on the cell they were laid on after
		 * a world turn.
		 */
		public void shiftCW() {
			int h=x;
			x=BOXCOUNT-1-y;
			y=h;
		}
		
		public void shiftCCW() {
			int h=x;
			x=y;
			y=BOXCOUNT-1-h;
		}

	}


	final int TIMEBAR_TOP=SCREENSIZE-60; //where the top of the timer is
	final int TIMEBAR_HEIGHT=30;         //how tall the timer is
	final int TIMEBAR_MAXWIDTH=150;      //how wide the timer can get
	final int TIMEBAR_LEFT=(SCREENSIZE/2)-(TIMEBAR_MAXWIDTH/2);    //where the timer starts when it's on the full bar

	final int ARROW_TOP=SCREENSIZE-60;
	final float ARROW_SIZE=20;
	final float ARROW_DIST_FROM_WALL=60;
	AudioPlayer groove;
	AudioPlayer ambi;
	Minim minim;     //the sound library that loads and plays the audio

	
	
	public void guiAtSetup() {
		imgArrowCW = loadImage("arrowcw.png");
		imgArrowCCW = loadImage("arrowccw.png");
		textFont(loadFont("ArialNarrow-24.vlw"));
	}


	public void doGUI() {
		drawTimeBar();
		drawArrows();
		drawTimeRemaining();
		drawScore();
		drawGuysLeft();

	}
	


	public void drawFinalScore(){
		
		textAlign(CENTER);
		fill(255);
		text("Thank You for your help in saving the Alien Lifeforms!", SCREENSIZE/2,SCREENSIZE/2-40);
		text("You scored "+lifepoints+" Lifepoints!", SCREENSIZE/2,SCREENSIZE/2);
		text("You saved "+(numberBorn-numberKilled)+" Lifeforms!", SCREENSIZE/2,SCREENSIZE/2+40);
		text("Press SpaceBar to Try Again!", SCREENSIZE/2,SCREENSIZE/2+100);		
		textAlign(LEFT);
	}

	// draws the lifepoints label
	public void drawScore() {
		String label="Lifepoints:"+lifepoints;
		strokeWeight(2);
		stroke(20,100,20);
		fill(80,180,80);
		rect(20,2,textWidth(label),26);
		fill(0);
		text(label,20,22);
	}
		
	public void drawGuysLeft() {
		String label="Lifeforms in Ship:"+guys.size();
		strokeWeight(2);
		stroke(20,100,20);
		fill(80,180,80);
		rect(180,2,textWidth(label),26);
		fill(0);
		text(label,180,22);
	}
	
	
	// draws the remaining game time, red in the last ten seconds
	public void drawTimeRemaining() {
		// framecount/FRAMESPERROUND is integer division, so the time left drops in whole seconds;
		// 30 frames make one second at 30 FPS.
		float timeLeft=GAMELASTS-(framecount/FRAMESPERROUND);
		// The cast binds before %, so 75.0 seconds gives 15 seconds and 1 minute.
		int seconds=(int)timeLeft%60;
		int minutes = (int)( (timeLeft) / 60.0);
		String secondsText=""+seconds;
		if (secondsText.length()==1){
			secondsText="0"+secondsText;
		}

		String timeText="Time Remaining: "+minutes+":"+secondsText;
		strokeWeight(2);
		if (timeLeft>10){
			stroke(20,100,20);
			fill(80,180,80);
		}else{
			stroke(100,20,20);
			fill(180,80,80);
		}
		rect(400,2,textWidth(timeText),26);

		fill(0);
		text(timeText,400,22);
	}




	public void drawTimeBar() {
		//we want to place a transparent boundary box as our main area of warning.
		float fraction=(FRAMESPERROUND-(framecount%FRAMESPERROUND))/(float)FRAMESPERROUND;
		fill(200,200,255,255-(fraction*255));
		stroke(0);
		strokeWeight(2);
		float barWidth=TIMEBAR_MAXWIDTH*fraction;
		float barLeft=0;
		// The bar stays centered when no turn is queued and is pinned next to the arrow for the
		// queued direction.
		if (nextTurn==NOTURN){
			barLeft=TIMEBAR_LEFT+((TIMEBAR_MAXWIDTH-barWidth)/2);
		}
		if (nextTurn==TURNCCW){
			barLeft=ARROW_DIST_FROM_WALL;
		}
		if (nextTurn==TURNCW){
			barLeft=SCREENSIZE-ARROW_DIST_FROM_WALL;
			barLeft-=barWidth;
		}
		rect(barLeft,TIMEBAR_TOP,barWidth,TIMEBAR_HEIGHT);
	}

	public void drawArrows() {
		fill(128);
		rect(53,560,36,30);

		fill(255);
		if (nextTurn==TURNCCW){
			fill(200,0,0);
		}
		text("Z",64,580);
		fill(128);
		rect(516,560,36,30);

		fill(255);
		if (nextTurn==TURNCW){
			fill(200,0,0);
		}
		text("X",527,580);

		image(imgArrowCCW,ARROW_DIST_FROM_WALL,ARROW_TOP);
		image(imgArrowCW,SCREENSIZE-ARROW_DIST_FROM_WALL-ARROW_SIZE,ARROW_TOP);

		fill(0);
	}


	abstract class guy{

		PImage img;

		int xSquare;
		int ySquare;
		int movebehaviour;

		float pixelDeltaX=0;   //how many pixels have we changed this round
		float pixelDeltaY=0;
		float pixelOffsetX=0;
		float pixelOffsetY=0;
		int destBoxX=-1;
		int destBoxY=-1;
		int lastDirMoved=TURNCW;   //did we go left or right? TURNCW is right
		boolean isDoomed=false;  //did we go off the edge last time, and we're falling to our doom.
		guy(int xSquare,int ySquare){
			this.xSquare=xSquare;
			this.ySquare=ySquare;
			//Also we may as well compute "which way do we go" here, if not otherwise computed.
			if (random(2)<1){
				lastDirMoved=TURNCW;
			}else{
				lastDirMoved=TURNCCW;
			}
		}

		public void draw(){
			image(img, LEFTOFWORLD+(xSquare*BOXSIZE)+pixelOffsetX,  TOPOFWORLD+(ySquare*BOXSIZE)+pixelOffsetY);	
		}

		/**
		 * Must stay the same mapping as rotateWorldCW, or guys end up in cells that no longer
		 * match the walls around them; old (3,10) becomes (8,3).
		 */
		public void shiftCW() {
			int h=xSquare;
			xSquare=BOXCOUNT-1-ySquare;
			ySquare=h;
		}

		/**
		 * Inverse of shiftCW, paired with rotateWorldCCW; old (8,3) goes back to (3,10).
		 */
		public void shiftCCW() {
			int h=xSquare;
			xSquare=ySquare;
			ySquare=BOXCOUNT-1-h;
		}

		public abstract void animate();
		public abstract void calcMove();

		public void move(){
			pixelOffsetX+=pixelDeltaX;
			pixelOffsetY+=pixelDeltaY;
		}

		public void pickAndMove(){

			lifepoints++;
			dumb=false;  //it has footing again, so it is not falling out of the world.
			//we're going to find a left or right direction to bolt to. Unless we're stuck.
			boolean canLeft=true;
			boolean canRight=true;
			if (getWorldContentsSafely(xSquare-1,ySquare)!=EMPTY){
				canLeft=false;
			}
			if (getWorldContentsSafely(xSquare+1,ySquare)!=EMPTY){
				canRight=false;
			}
			if (canRight==false && canLeft==false){
				destBoxX=xSquare;  //stay on this cell.
				destBoxY=ySquare;
				return; //no where to go, no chosing to be done.
			}
			if (canRight==true && canLeft==false){
				doPickedMove(TURNCW);
				return; 
			}
			if (canLeft==true && canRight==false){
				doPickedMove(TURNCCW);
				return;
			}
			//we can go both ways: keep the direction we last moved in.
			doPickedMove(lastDirMoved);
		}

		public void doPickedMove(int lastDirMoved){


			float startX=LEFTOFWORLD+(xSquare*BOXSIZE);
			float endX=LEFTOFWORLD+((xSquare+lastDirMoved)*BOXSIZE);
			// The sideways move is spread over 20 steps (30-10), but move() runs only 19 times a
			// round, so the drawn offset ends one step short; the cell change comes from
			// registerMoveOrDie.
			pixelDeltaX=(endX-startX)/(FRAMESPERROUND-TURNSTEP);

			destBoxX=xSquare+lastDirMoved;
			destBoxY=ySquare;
			this.lastDirMoved=lastDirMoved;

			checkIfDumb();
		}

		public abstract void checkIfDumb();

		boolean dumb=false;

		/**
		 * The destination is written back into the current cell and all offsets reset, so the next
		 * round starts on a whole cell; the returned flag tells draw() to remove the guy.
		 */
		public boolean registerMoveOrDie(){
			//commit the bits to the old home
			xSquare=destBoxX;
			ySquare=destBoxY;
			destBoxX=xSquare;
			destBoxY=ySquare;
			pixelOffsetX=0;
			pixelOffsetY=0;
			pixelDeltaX=0;
			pixelDeltaY=0;
			return isDoomed;

		}
	}

	class upper extends guy{

		PImage[] imgHoverRight=new PImage[4];
		PImage[] imgHoverLeft=new PImage[4];

		PImage imgFallLeft;
		PImage imgFallRight;
		
		upper(int xSquare,int ySquare){
			super(xSquare,ySquare);
			currentFrame=(int)random(FRAMESOFHOVER);
			timeTilChange=(int)random(FRAMESTOHOLD);
			imgHoverRight[0]=loadImage("levifrm1_2.png");
			imgHoverRight[1]=loadImage("levifrm2_2.png");
			imgHoverRight[2]=loadImage("levifrm3_2.png");
			imgHoverRight[3]=loadImage("levifrm4_2.png");
			imgHoverLeft[0]=loadImage("l_levifrm1_2.png");
			imgHoverLeft[1]=loadImage("l_levifrm2_2.png");
			imgHoverLeft[2]=loadImage("l_levifrm3_2.png");
			imgHoverLeft[3]=loadImage("l_levifrm4_2.png");
			imgFallLeft=loadImage("l_leviprefall3.png");
			imgFallRight=loadImage("leviprefall3.png");
		}

		public void calcMove(){
			pixelDeltaX=0;
			pixelDeltaY=0;
			if (!hasBoxOver(xSquare,ySquare)){
				calcRise();
			}else{
				pickAndMove();		
			}
		}

		int FRAMESOFHOVER=4;  //four frames between hover
		int FRAMESTOHOLD=5;   //five frames between change
		int currentFrame;     //which frame are we on
		int timeTilChange;    //how long until we change
		public void animate(){
			if (dumb)
			{
				if (lastDirMoved==TURNCW){
					img=imgFallRight;
				}else{
					img=imgFallLeft;
				}
				return;
			}
			if (lastDirMoved==TURNCW){
				img=imgHoverRight[currentFrame];
			}else{
				img=imgHoverLeft[currentFrame];
			}
			timeTilChange--;
			if (timeTilChange<=0){
				timeTilChange=FRAMESTOHOLD;
				currentFrame++;
				if (currentFrame>=FRAMESOFHOVER){
					currentFrame=0;
				}
			}

		}

		public void checkIfDumb(){
			int destBoxY=this.destBoxY;	    	
			// Mirror of the downer check: looks up from the chosen cell until a wall is above or
			// the top edge is passed.
			while(   destBoxY>=0   && (!hasBoxOver(destBoxX,destBoxY))){
				destBoxY--;
			}
			if (destBoxY<0){  //this guy has risen beyond the world into the cold non-world.
				dumb=true;
			}

		}

		public boolean hasBoxOver(int boxX,int boxY){
			if (getWorldContentsSafely(boxX,boxY-1)==WALL){
				return true;
			}else{
				return false;
			}
		}

		public void calcRise(){
			//we want to find where we're going to book it too.
			destBoxX=xSquare;
			destBoxY=ySquare;
			// Searches upward for a wall overhead; going under row 0 means the guy rises out of
			// the world and is marked doomed.
			while(   (destBoxY>=0)  && (! hasBoxOver(destBoxX,destBoxY))){
				destBoxY--;
			}

			float startX=LEFTOFWORLD+(xSquare*BOXSIZE);
			float startY=TOPOFWORLD+(ySquare*BOXSIZE);
			float endX, endY;
			if (destBoxY<0){  //this guy has risen beyond the world into the cold non-world.
				screamup();
				isDoomed=true;
				endX=LEFTOFWORLD+(destBoxX*BOXSIZE);
				// A doomed riser is aimed a full world height above its start, which is enough to
				// carry it off screen.
				endY=-BOXCOUNT*BOXSIZE;
			}else{
				endX=LEFTOFWORLD+(destBoxX*BOXSIZE);
				endY=TOPOFWORLD+(destBoxY*BOXSIZE);
			}
			float moveFrames=20;

			pixelDeltaX=(endX-startX)/moveFrames;
			pixelDeltaY=(endY-startY)/moveFrames;
		}

	}



		
	// the file names for the drop scream and the rise scream

	String[] screamfilesdown={"descend_1.mp3","descend_2.mp3","descend_3.mp3","descend_4.mp3","descend_5.mp3","die_1.mp3","die_10.mp3","die_4.mp3","die_5.mp3","die_6.mp3","die_9.mp3",};

	
	String[]screamfilesup={"ascend_1.mp3","ascend_2.mp3","ascend_3.mp3","ascend_4.mp3","ascend_5.mp3","ascend_6.mp3","ascend_7.mp3","die_2.mp3","die_3.mp3","die_7.mp3","die_8.mp3"};
		
	
	// swaps the ambience for the game music
	public void switchMusic(){
		ambi.pause();
		groove.loop();
	}
	
	public void soundAtSetup(){
	
		minim=new Minim(this);
		groove=minim.loadFile("loopable.mp3",8192);
		ambi=minim.loadFile("ambience.mp3",8192);
		ambi.loop();
		warp=minim.loadSnippet("warp_3.mp3");
		song=minim.loadSnippet("ringin.wav");

		screamsnippetsup= new AudioSnippet[screamfilesup.length];
		for (int t=0;t<screamfilesup.length;t++){ 
			screamsnippetsup[t]=minim.loadSnippet(screamfilesup[t]);
		}
		screamsnippetsdown = new AudioSnippet[screamfilesdown.length];
		for (int t=0;t<screamfilesdown.length;t++){
			screamsnippetsdown[t]=minim.loadSnippet(screamfilesdown[t]);
		}

	}

	public void warpfx(){  //the sound played when a new egg begins
		warp.rewind();
		warp.play();
	}
	
	public void screamup(){ //the sound a lifeform makes when it rises and dies.
		
		int snipindex=(int)random(screamsnippetsup.length);
		screamsnippetsup[snipindex].rewind();
		screamsnippetsup[snipindex].play();
	}
	
	public void screamdown(){ //the sound a lifeform makes when it falls into the void
		int snipindex=(int)random(screamsnippetsdown.length);
		screamsnippetsdown[snipindex].rewind();
		screamsnippetsdown[snipindex].play();
	}
	
	AudioSnippet song; // a loaded song clip
	AudioSnippet warp; //the sound FX of egg generation
	AudioSnippet[]screamsnippetsup; //the sound FXs of falling / rising
	AudioSnippet[]screamsnippetsdown;

	public void soundAtStop(){  //let go of all the audio when it's done.
		warp.close();
		song.close();
		groove.close();
		ambi.close();
		// The loop uses the down list's length for both arrays; it relies on both sound lists
		// having 11 entries.
		for (int t=0;t<screamfilesdown.length;t++){
			screamsnippetsdown[t].close();
			screamsnippetsup[t].close();
		}
	}
	
	// the sketch is ending (the window closed, or Esc): let go of the audio first.
	public void dispose(){
		soundAtStop();
		super.dispose();
	}

	/**
	 * Every new game starts with one downer and one upper and a fresh copy of the map. numberBorn
	 * starts at 2 for those two guys, and each egg adds one more.
	 */
	public void resetGame(){

		guys=new HashSet<guy>();
		guys.add(new downer(3,10));
		guys.add(new upper(17,3));

		eggs=new HashSet<egg>();


		additionalRotateBackground=0;
		upcomingRotateBackgroundOffset=0;

		// getWorld makes new arrays on every call, so rotations from the last game do not carry
		// over.
		world=getWorld();

		lifepoints=0;
		framecount=0;           //how many frames have passed
		
		numberBorn=2;
		numberKilled=0;
		
		finalanimation=0;
		nextTurn=NOTURN; //did the player ask for a turn to occur next turn
		activeTurn=NOTURN;  //and no turn from the last game goes on
		rot=0;
	}

	public void drawWorld(){
		strokeWeight(2);
		float xOfWorld=LEFTOFWORLD;
		float yOfWorld=TOPOFWORLD;
		for (int y=0;y<BOXCOUNT;y++){
			for (int x=0;x<BOXCOUNT;x++){
				// Only open and heart cells get a dark tile; walls are left undrawn so the
				// background image shows through.
				if (world[x][y]==EMPTY||world[x][y]==HEART){
					noStroke();
					fill(70,70,70); //black hull
					rect(xOfWorld+x*BOXSIZE,yOfWorld+y*BOXSIZE,BOXSIZE,BOXSIZE);

				}

			}
		}

	}

	/**
	 * In ENDING only the background and final score are drawn; the background slides up by one
	 * pixel each frame through finalanimation.
	 */
	public void draw(){

		background(0,0,30);

		// State of game is currently START - showing the title screen
		if (gameState==START){
			image(imgTitle,0,0);
			return;
		}

		// State of game is currently ENDING - drawing final game screen
		if (gameState==ENDING){
			finalanimation--;
			pushMatrix();
			translate(WORLDCENTERX, WORLDCENTERY+finalanimation);
			image(imgBg,(imgBg.width/-2.0f)+2,(imgBg.height/-2.0f)+40);
			popMatrix();
			drawFinalScore();
			return;
		}

		// Below: the RUNNING state
		
		framecount++;

		// Check if it's the end of the game, and set state to ENDING if true
		if (GAMELASTS-(framecount/FRAMESPERROUND)<=0){
			gameState=ENDING;
			return;
		}

		// If this is the beginning of a new round, start any turn the player asked for
		if (framecount%FRAMESPERROUND==0){
			activeTurn=nextTurn;
			if (nextTurn!=NOTURN){
				if (activeTurn==TURNCW){
					upcomingRotateBackgroundOffset=PI/2;
				}
				if (activeTurn==TURNCCW){
					upcomingRotateBackgroundOffset=-PI/2;
				}
			}
			nextTurn=NOTURN;

			// Kill off anything in the previous round that was marked as "isDoomed"
			Iterator<guy> it = guys.iterator();
			while (it.hasNext()){
				guy g=it.next();
				if (g.registerMoveOrDie()){
					it.remove();
					numberKilled++;
				}
			}	
		}

		// Turning background
		if (activeTurn!=NOTURN && framecount%FRAMESPERROUND<TURNSTEP){
			rot+=(STEPAMOUNT*activeTurn);

		}

		// If this is TURNSTEP frames in, and there is a turn to be made, DO THE TURN
		// - Rotate the background as well as a stored "rotation" variable
		// - Shift all guys/eggs to where they belong in the rotated world
		if (framecount%FRAMESPERROUND==TURNSTEP){
			if (activeTurn!=NOTURN){
				rot=0;  //we just covered the, previous rotation.
				if (activeTurn==TURNCW){
					world=rotateWorldCW(world);
					for (guy g:guys){
						g.shiftCW();
					}
					for (egg e:eggs){
						e.shiftCW();
					}
				}else{
					world=rotateWorldCCW(world);
					for (guy g:guys){
						g.shiftCCW();
					}
					for (egg e:eggs){
						e.shiftCCW();
					}
				}
			}

			// The background keeps its own total angle, so the drawn ship stays turned after rot
			// is reset to 0.
			additionalRotateBackground+=upcomingRotateBackgroundOffset;
			upcomingRotateBackgroundOffset=0;
			// Transform any egg to a guy at this point
			Iterator<egg> it = eggs.iterator();
			while (it.hasNext()){
				egg e=it.next();
				if (random(2)<1){
					guys.add(new upper(e.x,e.y));
				}else{
					guys.add(new downer(e.x,e.y));
				}
				it.remove();
			}

			// Based on a set chance make new egg(s)
			if (random(chance)<1){
				intXandY blank=findABlankSquare();
				numberBorn++;
				eggs.add(new egg(blank.x,blank.y));
			}

			// Calculate how guys will move
			for (guy g:guys){
				g.calcMove();
			}

		}

		// From TURNSTEP+1 up until the next round
		if (framecount%FRAMESPERROUND>TURNSTEP){
			// Move guys through their distances
			for (guy g:guys){
				g.move();
			}
		}


		//guys move in their direction until they hit a wall.
		//if a wall is facing them on the left or on the right, then they move the opposite way.
		//possible turns:
		//wall under  |  wall left |  wall right  |  result
		//NO          |  X         |  X           | FALL
		//YES         |  NO        |  YES         | GO LEFT
		//YES         |  YES       |  NO          | GO RIGHT
		//YES         |  NO        |  NO          | Continue Current Direction
		//YES         |  YES       |  YES         | Stay

		//whenever they fall into the out of scene, they screeeeeeeem.


		//this section is purely to animate the heart rotation
		pushMatrix();
		translate(WORLDCENTERX,WORLDCENTERY);


		if (rot!=0){
			rotate(rot);
		}
		pushMatrix();
		rotate(additionalRotateBackground);
		image(imgBg,(imgBg.width/-2.0f)+2,(imgBg.height/-2.0f)+40);


		popMatrix();
		drawWorld();

		// draw the guys
		for (guy g: guys){
			g.animate();
			g.draw();
		}

		// draw the eggs
		for (egg e: eggs){
			e.animate();
			e.draw();
		}
		popMatrix();
		doGUI();    // DOING THE USER INTERFACE - last

	}

	public void keyPressed(){
		// state is START or ENDING: the space bar starts a new game
		
		if (gameState==START||gameState==ENDING){
			if (key==' '){

				resetGame();

				if (gameState==START){
					switchMusic();
				}
				gameState=RUNNING;
				return;
			}
			return;
		}

		//the controls.
		if ((key=='q')||(key=='Q')){
			gameState=ENDING;
		}

		// Pressing a key only queues a turn; it starts at the next round boundary, and the last
		// key pressed before then decides the direction.
		if ((key=='z')||(key=='Z')||keyCode==LEFT){
			nextTurn=TURNCCW;
		}
		if ((key=='x')||(key=='X')||keyCode==RIGHT){
			nextTurn=TURNCW;
		}

	}

	public void setup(){
		frameRate(FPS);

		size(SCREENSIZE,SCREENSIZE);
		soundAtSetup();
		guiAtSetup();

		imgBg=loadImage("rocket2andhull.png");
		imgTitle=loadImage("TitleScreen.png");
		imgEnding=loadImage("ending.png");

	}

	public static void main (String[] args)
	{ 
		PApplet.main(new String[] { "fling" }); 
	};

	class intXandY {
		int x,y;
		intXandY(int x, int y){
			this.x=x;
			this.y=y;
		}
	}
	/**
	 * Picks x and y in 2..16, keeping eggs two cells clear of every edge. It loops until it finds
	 * an EMPTY cell, so it never returns if that inner area has no EMPTY cell left.
	 */
	public intXandY findABlankSquare(){
		//we're going to pick random boxes out of the inner 15x15 of the world, and grab one with nothing in it.
		while(true){
			// random(15) gives 0 up to just under 15, so after the cast and the +2 the value is
			// 2..16.
			int x=2+(int)random(BOXCOUNT-2-2);
			int y=2+(int)random(BOXCOUNT-2-2);
			if (world[x][y]==EMPTY){
				return new intXandY(x,y);
			}
		}
	}


	/**
	 * Builds a fresh array rather than rotating in place, because every cell reads a different
	 * source cell; the guy and egg shiftCW rules must match this mapping.
	 */
	public int[][] rotateWorldCW(int[][] oldWorld){
		int[][] newWorld=new int[BOXCOUNT][BOXCOUNT];
		for (int x=0;x<BOXCOUNT;x++){
			for (int y=0;y<BOXCOUNT;y++){
				// Cell (x,y) takes the old cell (y,18-x); for example old (0,18) lands at (0,0).
				newWorld[x][y]=oldWorld[y][BOXCOUNT-1-x];
			}
		}
		return newWorld;
	}

	public int[][] rotateWorldCCW(int[][] oldWorld) {
		int[][] newWorld=new int[BOXCOUNT][BOXCOUNT];
		for (int x=0;x<BOXCOUNT;x++){
			for (int y=0;y<BOXCOUNT;y++){
				// Cell (x,y) takes the old cell (18-y,x), the inverse of rotateWorldCW, so one CW
				// turn followed by one CCW turn gives back the same grid.
				newWorld[x][y]=oldWorld[BOXCOUNT-1-y][x];
			}
		}
		return newWorld;
	}

	/**
	 * Any cell outside 0..18 reads as EMPTY, so guys at the edge see open space and may walk or
	 * fall out of the world.
	 */
	public int getWorldContentsSafely(int x, int y){

		if (x<0||x>=BOXCOUNT){
			return EMPTY; //outside the world there is nothing.
		}
		if (y<0||y>=BOXCOUNT){
			return EMPTY; //outside the world there is nothing.
		}
		return world[x][y];
	}


	public int[][] getWorld(){
		int[][] world=new int[BOXCOUNT][]; //let's go all out and make a great big 2 dimensional array.

		// Rows are indexed as world[x], so each listed row is one column of the grid, not one
		// screen row; 1 is WALL and 0 is EMPTY.
		world[0]=new int[]{1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 0, 1};
		world[1]=new int[]{0, 0, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1};
		world[2]=new int[]{1, 0, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 0, 1, 1, 1};
		world[3]=new int[]{1, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0};
		world[4]=new int[]{1, 0, 0, 0, 1, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0, 1, 1, 0, 1};
		world[5]=new int[]{1, 1, 1, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1, 0, 0, 1};
		world[6]=new int[]{1, 1, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0, 0, 0, 0, 1, 1};
		world[7]=new int[]{0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 1, 1, 0, 1, 0, 1, 1, 1};
		world[8]=new int[]{1, 1, 1, 1, 1, 0, 1, 0, 1, 0, 1, 1, 0, 0, 1, 0, 1, 0, 0};
		world[9]=new int[]{1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 1};
		world[10]=new int[]{0, 0, 0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 1, 1, 1, 1, 0, 1};
		world[11]=new int[]{1, 1, 1, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 0, 1};
		world[12]=new int[]{1, 0, 0, 0, 0, 1, 0, 0, 1, 1, 1, 0, 0, 1, 0, 0, 1, 1, 1};
		world[13]=new int[]{1, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1, 0, 1, 1, 1, 1};
		world[14]=new int[]{1, 0, 1, 1, 1, 0, 1, 1, 0, 1, 0, 1, 0, 0, 0, 1, 1, 1, 1};
		world[15]=new int[]{1, 0, 0, 1, 1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 0, 1};
		world[16]=new int[]{1, 1, 0, 1, 1, 1, 1, 1, 0, 1, 1, 0, 1, 0, 0, 0, 1, 0, 1};
		world[17]=new int[]{1, 1, 0, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0};
		world[18]=new int[]{1, 1, 1, 1, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1};
		
		return world;
	}


}
