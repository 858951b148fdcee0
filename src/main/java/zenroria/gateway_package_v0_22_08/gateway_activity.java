/*
 * Full-screen Android activity that reads the accelerometer, classifies how the phone is tilted,
 * and sends one byte per command out of the audio output as a short serial-style pulse frame built
 * by play_rs232_tone_track. The sensor callback picks a direction, tone_by_orientation_direction
 * maps it through the requested screen orientation, and tone_by_direction with tone_if_direction
 * swaps the arrow image, sends the byte, shows a message and vibrates. The chosen channel (A, B or
 * C) is kept in SharedPreferences: it is re-sent at start, changed from the options menu and saved
 * again in onStop, which also plays a closing byte sequence and ends the process. The inner
 * Thread_play class builds float sine-block buffers whose length encodes a direction_state_table
 * value.
 */
package zenroria.gateway_package_v0_22_08;

import android.app.Activity;
import android.app.Service;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class gateway_activity extends Activity {
     
	
 
	//=============screen parameter=================//
	 RelativeLayout mylayout;
	 	   
	/*DISPLAY ITEMS*/ 
	 TextView tv2,tv10,tv11,tv12;
	 ImageButton im05;
	 

 	
	/*for G SENSOR*/
	 double x;	 
	 double y;	 
	 double z;	
	 double old_x;	 
	 double old_y;	 
					 	 
	/*for top baseline*/
	 double angle;	 
	 double dx;
	 double dy;
	 double dz; 
	 private final static double MAX_DZ = 13;

	 
	 
	/*vib sleep*/
	 int current_query_times=0;
	 int total_query_times=0;
	 int ms_per_query=1000;
	 int delay_off_query_times=20;
	 
	 
	/*bt Seq Button*/
	 int bt1_flag=0,bt2_flag=0;
	 int state=0;
	 char home_page_click_count=0;
	 String default_process="pn";
	      
	         
	     //============Initiate Program Result Status=========//
	 public final static int LANDSCAPE = 0;   
     public final static int PORTRAIT = 1;   	     
     public final static int UP = 2;
	 public final static int LEFT = 1;
     public final static int DOWN = 4;
     public final static int RIGHT = 3;        
	 public final static int STOP = 5;
	 public final static int UP_LEFT = 6;
	 public final static int UP_RIGHT = 7;
	 public final static int DOWN_LEFT = 8;
	 public final static int DOWN_RIGHT = 9;
	 public final static int CHANGE_ORIENTATION=9;	 	 
	 

	 /**
	  * Holds a direction_state_table value. Thread_play's handler_load_data passes it to
	  * set_frame, which uses it as the number of narrow sine blocks. It starts at 0x04, the STOP
	  * entry.
	  */
	 public int direction_state = 0x04;
	 /**
	  * Indexed by the direction constants above, so index 5 is STOP (0x04). In
	  * Thread_play.set_frame, an entry equal to the STOP entry selects the stop pattern. Any other
	  * entry becomes the count of narrow blocks after four wide ones. For example, UP 0x0a gives
	  * 4*88 + 10*44 = 792 samples.
	  */
	 public int[] direction_state_table= {0x04,	//0 LANDSCAPE
			                              0x3a,	//1 LEFT	    
			                              0x0a,	//2 UP   	                   	               
			                              0x40,	//3 RIGHT					 
										  0x28, //4 DOWN
										  0x04, //5 STOP
										  0x1C, //6 UP_LEFT
										  0x22, //7 UP_RIGHT
										  0x34, //8 DOWN_LEFT
										  0x2e //9 DOWN_RIGHT
	 };	
	 int direction_code = 0x73;
	 int thread_count=0;
	 int sensor_changed_count=0;
	 int i_count=0;
	 
	 /*AUDIO TRACK*/
	 public final static String TOY_DATABASE="TOY_DATABASE1";
	 public final static String STR_TOY_CHANNEL_STATE="TOY_FILED1";
  	 public String str_toy_channel_state;
  	 // start bits + 8 data bits + stop bits, 5 samples each
  	 short[] rs232_tone_track_buffer= new short[5+8*5+5];
	 
  	 
	 /* G_SENSOR STATE*/	 
	 double MAX_G_SENSOR_X_VALUE=2.6f;
	 double MIN_G_SENSOR_X_VALUE=-MAX_G_SENSOR_X_VALUE;
	 double MAX_G_SENSOR_Y_VALUE=MAX_G_SENSOR_X_VALUE;
	 double MIN_G_SENSOR_Y_VALUE=-MAX_G_SENSOR_X_VALUE;
	 /**
	  * Tilt commands need z at or above -8.0. A reading of z at or below -9.5 (gravity through the
	  * screen side, near -9.8) is taken as face down. Values in between fall through to the
	  * face-up STOP branch.
	  */
	 double MAX_G_SENSOR_Z_VALUE=-8.0f;	//prevent from over tested
	 double MIN_G_SENSOR_Z_VALUE=-9.5f;	//prevent from over tested	 
	 
	 /**
	  * These limit how often the face-down and face-up branches act. tone_if_direction zeroes both
	  * whenever a non-STOP direction is sent.
	  */
	 int face_down_count=0;
	 int face_up_count=0;
	 /**
	  * Requested orientation, copied on every sensor event. It stays -1 until the first event, so
	  * show_command and show_dataflow use their default green branch before then.
	  */
	 int orientation=-1;	 
	 
	 
	 	 
	 public String url;
	 /**
	  * Streaming 48 kHz mono 16-bit track, created in onCreate and released in onStop. Every
	  * command byte passes through it in play_rs232_tone_track.
	  */
	 AudioTrack rs232_tone_track;	 	
	 Thread_play thread_play_tone;
	 
  	 Sensor am ;
     SensorManager sm;

     /** Called when the activity is first created. */
     @Override
     public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
               // requestWindowFeature has to run before setContentView, or the framework rejects
               // it, so this order must be kept.
               this.requestWindowFeature(Window.FEATURE_NO_TITLE);            

               
            setContentView(R.layout.main);


        //==========DATA PROCESS===============//            
            mylayout = (RelativeLayout)findViewById(R.id.mylayout);        
 
            tv2 = (TextView) findViewById(R.id.tv2);
                        
            im05 = (ImageButton) findViewById(R.id.im05);
            im05.setImageResource(R.drawable.stop_480x320);			
 				          
        //==========DATA PROCESS===============//            
            tv10 = (TextView) findViewById(R.id.tv10);
            tv11 = (TextView) findViewById(R.id.tv11);        
            tv12 = (TextView) findViewById(R.id.tv12);       
  
            sm = (SensorManager) getSystemService (SENSOR_SERVICE);
	         am = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
             // Clears the command line. orientation is still -1 here, so the text is green.
             this.show_command(" ");//command flush

           // Landscape is forced only when no orientation was requested yet. The follow-up check
           // confirms the request was stored before reporting it.
           if(this.getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED){//-1
           	this.show_command("change to landscape");
           	
     		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//0
     		if(this.getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){//0     			
     			this.show_status("Orientation = LANDSCAPE", Color.GREEN);     		
     		}      
     	}

           

            
         //============AUDIO TRACK INIT=================           
           /* AUDIO TRACK */        	
       		int tone_track_size = AudioTrack.getMinBufferSize(48000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);            	 
 		       
            rs232_tone_track = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, tone_track_size, AudioTrack.MODE_STREAM);            
            AudioManager mAudioManager = (AudioManager)(getSystemService(AUDIO_SERVICE));
			// Sets music volume to 95% of maximum with no volume panel. For example, a maximum of
			// 15 gives (int)14.25 = 14.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
			(int)(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*0.95F), 0);
            
            
         //===============DATABASE===========
            this.pop_database();
            
     		// pop_database yields an empty string on first run; the final else turns that into
     		// channel A and sends 0x61. Each branch sends the byte for its letter.
     		if(str_toy_channel_state.equals("A")){ this.play_rs232_tone_track(0x61);}			
     		else if(str_toy_channel_state.equals("B")){ this.play_rs232_tone_track(0x62);}
     		else if(str_toy_channel_state.equals("C")){ this.play_rs232_tone_track(0x63);}
     		else { str_toy_channel_state="A"; this.play_rs232_tone_track(0x61);}

			// After the channel byte comes the fixed four-byte sequence 0x73, 0x20, 0x73, 0x73,
			// each followed by a 20 ms vibration. onStop plays the same sequence before exiting.
			this.show_command(" via channel "+str_toy_channel_state);            			               
			this.play_rs232_tone_track(0x73);this.vibrate_ms(20);
			this.play_rs232_tone_track(0x20);this.vibrate_ms(20);
			this.play_rs232_tone_track(0x73);this.vibrate_ms(20);
			this.play_rs232_tone_track(0x73);this.vibrate_ms(20);
            this.vibrate_ms(100);
     }
     
     
     /**
      * Encodes the low 8 bits of value as one 55-sample frame: a start pulse, eight data bits
      * least significant first, then five silent samples. It writes and plays the frame, then
      * blocks the calling thread for 8 ms before stopping the track. At 48 kHz each five-sample
      * bit lasts about 0.1 ms.
      */
     private void play_rs232_tone_track(int value){//int 32bit LSB		 	
     		short tone_long = 0x7fff;
     		// 0xffff - 0x7fff + 1 is 0x8001, which as a short is -32767, the negative full-scale
     		// partner of 0x7fff.
     		short tone_interval = (short)(0xffff- 0x7fff+1);    		            		            	
     		int output_count=0;

    		// Start bit: a five-sample pulse of two positive peaks, two negative peaks and a zero.
    		rs232_tone_track_buffer[output_count++] = tone_long;
    		rs232_tone_track_buffer[output_count++] = tone_long;
    		rs232_tone_track_buffer[output_count++] = tone_interval;
    		rs232_tone_track_buffer[output_count++] = tone_interval;
    		rs232_tone_track_buffer[output_count++] = 0x0000;
    		for(int bit_index=0;bit_index<8;bit_index++){                    		    	
    			// A 1 bit is five silent samples; a 0 bit repeats the start-bit pulse. For
    			// example, 0x61 has bits 1,0,0,0,0,1,1,0 from bit 0, so it sends silence, four
    			// pulses, two silences, then one pulse.
    			if( (value&(0x0001<<bit_index))!= 0){//1
    			   	for(int sample_index=0;sample_index<5;sample_index++){//write bit space
        				rs232_tone_track_buffer[output_count++] = 0x0000;
    			   	}                        				    		            	            				    		            				        	
    			}
    			else{
    				rs232_tone_track_buffer[output_count++] = tone_long;
    				rs232_tone_track_buffer[output_count++] = tone_long;
    				rs232_tone_track_buffer[output_count++] = tone_interval;
    				rs232_tone_track_buffer[output_count++] = tone_interval;
    				rs232_tone_track_buffer[output_count++] = 0x0000;                       		                           			
    			}                    	                        			                    		                            		
    	 	}
        	// The five trailing zero samples fill the buffer exactly, leaving output_count at 55.
        	for(int bit_index=0;bit_index<5;bit_index++){
        		rs232_tone_track_buffer[output_count++] = 0x0000;
        	}
    				
        	this.rs232_tone_track.write(rs232_tone_track_buffer, 0, rs232_tone_track_buffer.length);
            this.rs232_tone_track.play();            

        	try {
			      // Gives the roughly 1.1 ms frame time to play before stop is called, and spaces
			      // successive bytes at least 8 ms apart.
			      Thread.sleep(8);
			    } catch (InterruptedException e) {
				  this.vibrate_ms(5000);
					e.printStackTrace();
                		this.show_err("error");			  
			  }
        	
        	rs232_tone_track.stop();        	
        	// Runs even after an interruption, because the catch block does not return, so the
        	// data-flow line always ends with the ok marker.
        	this.show_err("*ok* ");
    }
     
    //menu selection
    private static final int MENU_CH_A = Menu.FIRST;
    private static final int MENU_CH_B = Menu.FIRST + 1;
    private static final int MENU_CH_C = Menu.FIRST + 2;
    private static final int MENU_ABOUT = Menu.FIRST + 3;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, MENU_CH_A, Menu.NONE, "Channel A");
    	menu.add(Menu.NONE, MENU_CH_B, Menu.NONE, "Channel B");
        menu.add(Menu.NONE, MENU_CH_C, Menu.NONE, "Channel C");
        menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, "About");
        return true;
    }    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch(item.getItemId()) { 
           // Each channel item updates the field, persists it at once so a crash keeps the choice,
           // and then sends the channel byte.
           case MENU_CH_A:
        	    this.str_toy_channel_state="A";
        	    this.push_database_toy_channel_state();
				this.play_rs232_tone_track(0x61);
				break;
           case MENU_CH_B:
        	    this.str_toy_channel_state="B";
        	    this.push_database_toy_channel_state();
				this.play_rs232_tone_track(0x62);
				break;
           case MENU_CH_C:
        	    this.str_toy_channel_state="C";
        	    this.push_database_toy_channel_state();
				this.play_rs232_tone_track(0x63);
				break;
           case MENU_ABOUT:
        	   String my_string="JoyXpeed(G) Version:"+"\n";
        	   my_string+="h/w: v3"+"\n";
        	   my_string+="f/w: v0.d1.06.04"+"\n";
        	   my_string+="s/w: v0.22.08(4)";        		
        	    
        	   Toast.makeText(this,my_string,Toast.LENGTH_LONG).show(); 
        	   break;
        }
		// Runs for every item, About included. It restores the music volume to 95% of maximum,
		// this time with flag 1 so the volume panel shows, then echoes the current channel.
		AudioManager mAudioManager = (AudioManager)(getSystemService(AUDIO_SERVICE));
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				(int)(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*0.95F), 1);


        this.show_command("now change to channel "+str_toy_channel_state);
        this.vibrate_ms(50);
        return true;
    }

 
    @Override
    public boolean onTouchEvent(MotionEvent event) {
          // Returning false leaves touches unconsumed; the activity reacts only to tilt and the
          // menu.
          return false;
    }

    
    
 	@Override
 	protected void onResume() { 		
 		super.onResume();
 		// Sensor events are delivered only between onResume and onPause. With no Handler given,
 		// callbacks arrive on the main thread, so the UI updates and the blocking tone sends in
 		// the listener run there.
 		this.sm.registerListener(accelerometerListener, am, SensorManager.SENSOR_DELAY_NORMAL);
 	} 	
    @Override 
    protected void onPause() {    		
    	super.onPause();
    	this.sm.unregisterListener(accelerometerListener);
 	} 	
    

    
    //=============================sensor method===========================// 
    
       private SensorEventListener accelerometerListener = new SensorEventListener(){
          public void onSensorChanged(SensorEvent event){

                 x = event.values[0];
                 y = event.values[1];
                 z = event.values[2];
                 sensor_changed_count++;
                 // Uses the requested orientation, not the device's physical rotation, to choose
                 // between the landscape and portrait meanings of a tilt.
                 orientation=getRequestedOrientation();
                 if(orientation==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){//0
                	 show_status("LANDSCAPE",Color.GREEN);
                	 tv2.setTextColor(Color.GREEN);
              	}
                else if(orientation==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){//1
               	   show_status("PORTRAIT",Color.CYAN);
               	   tv2.setTextColor(Color.CYAN);
                   
                }
                else{
                	show_status("UNKNOWN",Color.RED);
                }

                 
     			// Tilt cases are checked in order and the first match wins. Each case requires z
     			// >= -8.0. The first four are single-axis tilts with the other axis within ±2.6;
     			// the next four are corners where both axes pass 2.6. For example, x=0.5, y=-4,
     			// z=8 matches the first case and sends LEFT in landscape or UP in portrait.
     			if(Math.abs(x)<=MAX_G_SENSOR_X_VALUE&&y<=MIN_G_SENSOR_Y_VALUE&&z>=MAX_G_SENSOR_Z_VALUE){                 	
                 	tone_by_orientation_direction(orientation,LEFT,UP);            		
                }
                 else if(x<=MIN_G_SENSOR_X_VALUE&&Math.abs(y)<=MAX_G_SENSOR_Y_VALUE&&z>=MAX_G_SENSOR_Z_VALUE){
                	tone_by_orientation_direction(orientation,UP,RIGHT);
                 }
                 else if(Math.abs(x)<=MAX_G_SENSOR_X_VALUE&&y>=MAX_G_SENSOR_Y_VALUE&&z>=MAX_G_SENSOR_Z_VALUE){
                	tone_by_orientation_direction(orientation,RIGHT,DOWN); 
                 }
                 else if(x>=MAX_G_SENSOR_X_VALUE&&Math.abs(y)<=MAX_G_SENSOR_Y_VALUE&&z>=MAX_G_SENSOR_Z_VALUE){
                	tone_by_orientation_direction(orientation,DOWN,LEFT);                 	
                 }
                 else if(x<=MIN_G_SENSOR_X_VALUE&&y<=MIN_G_SENSOR_Y_VALUE&&z>=MAX_G_SENSOR_Z_VALUE){
                	tone_by_orientation_direction(orientation,UP_LEFT,UP_RIGHT);                	
                }
                 else if(x<=MIN_G_SENSOR_X_VALUE&&y>=MAX_G_SENSOR_Y_VALUE&&z>=MAX_G_SENSOR_Z_VALUE){
                	tone_by_orientation_direction(orientation,UP_RIGHT,DOWN_RIGHT);                	
                 }
                 else if(x>=MAX_G_SENSOR_X_VALUE&&y<=MIN_G_SENSOR_Y_VALUE&&z>=MAX_G_SENSOR_Z_VALUE){
                 	tone_by_orientation_direction(orientation,DOWN_LEFT,UP_LEFT);                	
                 }
                 else if(x>=MAX_G_SENSOR_X_VALUE&&y>=MAX_G_SENSOR_Y_VALUE&&z>=MAX_G_SENSOR_Z_VALUE){
                 	tone_by_orientation_direction(orientation,DOWN_RIGHT,DOWN_LEFT);
                 }
                 else if(z<=MIN_G_SENSOR_Z_VALUE){//face down: stop
                	 // Every reading with z <= -9.5 lands here, since every tilt case needs z >=
                	 // -8.0.
                	 face_down_count++;
                	 // Only the first five face-down readings act. The counters reset only when a
                	 // non-STOP direction is sent, in tone_if_direction.
                	 if(face_down_count<=5){                	
                		 show_command("Car STOP(face down)");    
                		 vibrate_ms(500);
                		 // onStop plays the closing sequence, saves the channel, releases the
                		 // audio track and calls System.exit. The process therefore ends on the
                		 // first face-down reading that reaches this line.
                		 onStop();
                	 }
                 }
                 else{//face up: stop
                	 // Reached when the phone lies roughly flat (|x| and |y| both under 2.6) or
                	 // when z lies between -9.5 and -8.0. Only the first two such readings send
                	 // STOP, so a resting phone does not resend it on every event.
                	 face_up_count++;
                	 if(face_up_count<=2){
                	    tone_by_direction(STOP);
                	 }
                 }                 
            }             
          public void onAccuracyChanged(Sensor sensor, int accuracy){       	  	            	  
          }      
       };  	   
       
       
       /**
        * Maps one physical tilt to a landscape or portrait direction, chosen by the requested
        * orientation. Any other orientation value sends STOP.
        */
       private void tone_by_orientation_direction(int orientation,int orientation_landscape_direction,int orientation_portrait_direction) {
    	   if(orientation==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){          		
   			tone_by_direction(orientation_landscape_direction);
    	   }
    	   else if(orientation==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
    		   tone_by_direction(orientation_portrait_direction);
    	   }
    	   else{          		
    		tone_by_direction(STOP);
    	   }		
	   }

    //================online GPIO control bt action=================//   	
       private void tone_by_direction(int direction){//0~9
   	    
        // Each call acts only when direction equals its wanted value. The nine wanted values 1 to
        // 9 are distinct, so at most one call sends a byte, and 0 or anything above 9 sends
        // nothing. LEFT and UP_LEFT share byte 0x6c; RIGHT and UP_RIGHT share 0x72.
        tone_if_direction(direction,LEFT,R.drawable.up_left_480x320,0x6c,"Car FORWARD_LEFT");
        tone_if_direction(direction,UP,R.drawable.up_480x320,0x75,"Car FORWARD");
        tone_if_direction(direction,RIGHT,R.drawable.up_right_480x320,0x72,"Car FORWARD_RIGHT");
 		tone_if_direction(direction,DOWN,R.drawable.down_480x320,0x64,"Car BACKWARD");
 		tone_if_direction(direction,STOP,R.drawable.stop_480x320,0x73,"Car STOP");
 		tone_if_direction(direction,UP_LEFT,R.drawable.up_left_480x320,0x6c,"Car FORWARD_LEFT");		
 		tone_if_direction(direction,UP_RIGHT,R.drawable.up_right_480x320,0x72,"Car FORWARD_RIGHT");
 		tone_if_direction(direction,DOWN_LEFT,R.drawable.down_left_480x320,0x38,"Car BACKWARD_LEFT");
 		tone_if_direction(direction,DOWN_RIGHT,R.drawable.down_right_480x320,0x39,"Car BACKWORD_RIGHT");

       }

		private void tone_if_direction(int current_direction,int wanted_direction,int res_id,int protocol_value,String command_string) {
	      if(current_direction==wanted_direction){	    	  
	         this.im05.setImageResource(res_id);		

	         // Sending STOP leaves the counters unchanged, so the face-up limit of two still
	         // applies. Any moving command re-arms both limits.
	         if(current_direction!=STOP){
		         this.face_down_count=0;
		         this.face_up_count=0;
	         }
	    	 this.play_rs232_tone_track(protocol_value);
	         this.show_command(command_string);
	         this.vibrate_ms(50);	          
	      }
		}

   	private String str_address_service_data(String service,String data,boolean flag) {
   		return "";
	}
      

   //============================for post=====================//
	private String byte2hexstr(int b_value) {
			// Masks to the low byte and left-pads to two hex digits. For example, 0x0a gives "0a",
			// 0x1ab gives "ab" and -1 gives "ff".
			int my_b_value=b_value&0xff;        
		    String my_string="";        
		    my_string+= my_b_value<0x10?"0":"";
		    my_string+=Integer.toHexString(my_b_value);
		    return my_string;
		}
 
   
   
   private int post_led(String command){
		  return 1;
   }


    //============================for address (detect power on&off)===========//
   private int power_on_check_address(){
	   return 1;
   }
 
	//================init screen==============//   
   private void set_background_color(int color_index){
  	  // Starts from white, so an index outside 0 to 4 keeps a white background.
  	  Resources	r = getBaseContext().getResources();
  	  Drawable d=r.getDrawable(R.drawable.white);
  	  
  	  if(color_index==0)         d=r.getDrawable(R.drawable.black);
  	  else if(color_index==1)    d=r.getDrawable(R.drawable.darkgray);
  	  else if(color_index==2)    d=r.getDrawable(R.drawable.gray);
  	  else if(color_index==3)    d=r.getDrawable(R.drawable.light_white);
  	  else if(color_index==4)    d=r.getDrawable(R.drawable.white);

	  mylayout.setBackgroundDrawable(d);

    }
      
	//================init screen==============// 
      private void show(TextView tv,String message,int color){
    	  tv.setText(message);
    	  tv.setTextColor(color);
     }

      
      private void show_status(String my_string,int color){    	  
    	  // Status text always goes to tv10, in the colour the caller passes.
    	  this.show(this.tv10,my_string,color);
      }
 
      private void show_err(String str_err){    	  
    	  // Errors and progress share the data-flow line tv11, and each call overwrites the
    	  // previous text.
    	  this.show_dataflow(str_err);
      }

      private void show_dataflow(String str_dataflow){    	  
    	  // Colours by the orientation field: green in landscape, cyan in portrait, green
    	  // otherwise. tv2 is recoloured only in the first two cases.
    	  if(orientation==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
    		  tv2.setTextColor(Color.GREEN);
        	  this.show(this.tv11,"data flow: "+str_dataflow,Color.GREEN);
    	  }
    	  else if(orientation==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
    		  tv2.setTextColor(Color.CYAN);
        	  this.show(this.tv11,"data flow: "+str_dataflow,Color.CYAN);
    	  }
    	  else{
    		  this.show(this.tv11,"data flow: "+str_dataflow,Color.GREEN);
    	  }
      }

      private void show_command(String str_command){
    	  // Same colouring rule as show_dataflow, applied to the command line tv12.
    	  if(orientation==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
    		  tv2.setTextColor(Color.GREEN);
  	    	this.show(this.tv12,"command: "+str_command,Color.GREEN);
    	  }
    	  else if(orientation==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
    		  tv2.setTextColor(Color.CYAN);
  	    	this.show(this.tv12,"command: "+str_command,Color.CYAN);
    	  }
    	  else{
  	    	this.show(this.tv12,"command: "+str_command,Color.GREEN);
    	  }
      }

      
      
   @Override 
   protected void onStop() { 
           // Besides the normal lifecycle call, the face-down branch calls this directly. It sends
           // the closing bytes, saves the channel, then releases the track and exits with status
           // 1. The track cannot be used after release, which is why the exit follows at once.
           super.onStop(); 
          		
   		this.play_rs232_tone_track(0x73);this.vibrate_ms(20);
   		this.play_rs232_tone_track(0x20);this.vibrate_ms(20);
   		this.play_rs232_tone_track(0x73);this.vibrate_ms(20);
   		this.play_rs232_tone_track(0x73);this.vibrate_ms(20);
           
          this.push_database_toy_channel_state();
          this.vibrate_ms(200);
          rs232_tone_track.release(); 
          System.exit(1); 
   }     

   private void vibrate_ms(int value){
   	// vibrate returns without waiting for the vibration, so calls such as vibrate_ms(20) between
   	// tone sends add no delay of their own.
   	Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);	
       vibrator.vibrate(value); 
   }
     
    //=================================database part=========================================//
       /*pop data from database*/
        public void pop_database(){
       		SharedPreferences prefs = this.getSharedPreferences(
       		      TOY_DATABASE, MODE_PRIVATE);
  			// Returns an empty string when nothing was saved yet; onCreate maps that to channel A.
  			str_toy_channel_state=prefs.getString(STR_TOY_CHANNEL_STATE, "");        	
        }

       /*push data into database*/
       private void push_database_toy_channel_state(){
   		SharedPreferences prefs = this.getSharedPreferences(
  		      TOY_DATABASE, MODE_PRIVATE);
  		SharedPreferences.Editor editor = prefs.edit();

  		editor.putString(STR_TOY_CHANNEL_STATE, str_toy_channel_state);
			
  		// commit writes synchronously before returning. Its success result is not checked.
  		editor.commit();    		
    		
      	} 
    	
    	
   private boolean valid_ip(String my_ip_value) {
   	String str_pat = "http://([0-9]|[0-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])(.([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])){3}$";
 	        
       String s=my_ip_value.toLowerCase();        
       Pattern pat = Pattern.compile(str_pat);
       Matcher mat = pat.matcher(s);        
       if(mat.matches()){//VALID ip
       	this.show_status("("+s+") IP SAVED OK", Color.GREEN);
           return true;
       }
       else{
           this.show_status("("+s+") IP INVALID",Color.RED);
           // A rejected value also triggers a 5-second vibration as feedback.
           this.vibrate_ms(5000);
           return false;			            
       }
   }
 
   private boolean valid_device_address(String my_device_address_value) {
   	// The whole string must be one number from 0 to 255. For example, "255" passes and "256"
   	// fails, and two-digit forms such as "07" also pass.
   	String str_pat = "([0-9]|[0-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])$";
 	        
       String s=my_device_address_value.toLowerCase();        
       Pattern pat = Pattern.compile(str_pat);
       Matcher mat = pat.matcher(s);        
       if(mat.matches()){//VALID ip
       	this.show_status("("+s+") IP SAVED OK", Color.GREEN);
           return true;
       }
       else{
           this.show_status("("+s+") IP INVALID",Color.RED);
           this.vibrate_ms(5000);
           return false;			            
       }
   }

    
  //===========================define thread=======================================================//    
   public class Thread_play extends Thread{  
   	
       /**
        * Output buffer of MAX_BUFF_LENGTH (4800) floats. atom writes into it from BUFF_START, the
        * running write position, which set_frame resets to 0.
        */
       float[] samples;
       int BUFF_START=0;
   	   /**
   	    * Samples per block. A wide block is three sine blocks plus one zero block (88 samples); a
   	    * narrow block is one of each (44 samples).
   	    */
   	   int ATOM_LENGTH=22;

   	   int SINE_WAVE=1;
   	   int ZERO_WAVE=0;

   	   int MAX_BUFF_LENGTH=1200*4;

       /**
        * Sine phase and per-sample phase step, 2π·frequency/44100.
        */
       float angle, increment;
       int buffer_length=0;
       /**
        * 0 until the full stop pattern has been written. It then becomes 1 so repeated STOP frames
        * only zero the buffer; a non-STOP frame resets it.
        */
       int done_once_flag=0;
       int frequency,sleep_time,vibrate_time;
       Thread_play(String my_name,int my_frequency,int my_sleep_time,int my_vibrate_time) {
               
           // set_frame recomputes increment from frequency and resets angle before writing, so
           // each frame's sine starts at phase zero.
           this.increment = (float) (2 * Math.PI) * frequency / 44100.0F;
           this.angle = 0;
           samples = new float[MAX_BUFF_LENGTH];            	   
           this.setName(my_name);
       	   this.frequency=my_frequency;
       	   this.sleep_time=my_sleep_time;
       	   this.vibrate_time=my_vibrate_time;       	
       }
       @Override public void run(){   
              while(true){              
              }      
       }          
       /**
        * Builds one frame from the start of samples. The first STOP writes eight sequences of four
        * wide and four narrow blocks, 8*(352+176) = 4224 samples; later STOPs only zero. An
        * unchanged direction_state returns without writing or updating old_state. Any other code
        * writes four wide blocks plus code narrow blocks and re-arms the stop pattern.
        */
       private void set_frame(int direction_code){
   		//=========generate sine frequency======/
   		this.BUFF_START=0;
           this.increment = (float) (2 * Math.PI) * frequency / 44100.0F;
           this.angle = 0;

           if(direction_code==direction_state_table[STOP]){
				if(done_once_flag==0){
        	    	   for(int i=0;i<8;i++)
        			  	this.playSequence(4,4);
				    done_once_flag=1;
				}
				else{
					this.fill_zero();
				}
           }
           else if(old_state==direction_state){
        	   return;
           }
           else{
        		this.playSequence(4,direction_code);
        		done_once_flag=0;

           }
           old_state=direction_state;        
   		return;
       }          
        /**
         * Wide blocks come first, then narrow ones, for 88*wide + 44*narrow samples in total. For
         * example, (4,4) gives 528.
         */
        private void playSequence(int wide_repeat_times,int narrow_repeat_times) {
          int ii=0;            
          for (ii = 0; ii < wide_repeat_times; ii++) { 
              this.playWideSineBlock();
          }
          for (ii = 0; ii < narrow_repeat_times; ii++) { 
              this.playNarrowSineBlock();
          }
      }                

        
       private void playWideSineBlock() {
           this.atom(this.SINE_WAVE,3);//3 block
           this.atom(this.ZERO_WAVE,1);//1 block
      }
      private void playNarrowSineBlock() {
    	  this.atom(this.SINE_WAVE,1);//1 block
    	  this.atom(this.ZERO_WAVE,1);//1 block
      }

    /**
     * Writes length*22 samples from BUFF_START. Sine samples advance angle and zero samples do
     * not, so the phase carries across gaps between blocks. Past MAX_BUFF_LENGTH it stops writing
     * and vibrates for 3 s, while BUFF_START is still advanced by the full length.
     */
    private void atom(int type,int length){
    	int real_buff_length=ATOM_LENGTH*length;    	
        for (int i = this.BUFF_START; i < this.BUFF_START+real_buff_length; i++) {
        	if(i>=this.MAX_BUFF_LENGTH){
        		gateway_activity.this.vibrate_ms(3000);
        		break;
        	}
        	if(type==this.SINE_WAVE){
	            samples[i] = (float)Math.sin(this.angle);
	            this.angle += increment;
        	}
        	else{
	            samples[i] = 0;
        	}
         }
        this.BUFF_START+=real_buff_length;
        return;
    }
    
    private void fill_zero(){    	
	    // Zeroes from BUFF_START up to buffer_length, exclusive. It does nothing when
	    // buffer_length is not above BUFF_START.
	    for (int i = this.BUFF_START; i < buffer_length; i++) {
	    	samples[i]=0f;
	    }
    }
    
    /**
     * Created with the no-argument Handler constructor, each of these handlers binds to the Looper
     * of the thread that constructs Thread_play. Its handleMessage runs on that thread.
     */
    private Handler handler_play_rs232 = new Handler() {
           @Override public void handleMessage(Message msg) {
           }
    };      

    private Handler handler_nonstop_state = new Handler() {
            @Override public void handleMessage(Message msg) {

    	      	// Bumps the activity's thread_count and shows a marker on the data-flow line.
    	      	thread_count++;
    	      	 show_err("!stp:");
            }
     };      

    private Handler handler_show = new Handler() {
        @Override public void handleMessage(Message msg) {
        	show_err("---:");
        }
    };      
      
    /**
     * direction_state of the last frame that set_frame completed. It starts at 0, which is not in
     * direction_state_table, so the first non-STOP frame is always written.
     */
    int old_state=0;
    private Handler handler_load_data = new Handler() {
    	@Override public void handleMessage(Message msg) {
  			// Builds a frame from the activity's current direction_state on this handler's thread.
  			set_frame(direction_state);
  			return;
  		}
    };    	    
    
    
    private Handler handler_sleep = new Handler() {
        @Override public void handleMessage(Message msg) {
		}
    };    	    

   private Handler handler_exception = new Handler() {
       @Override public void handleMessage(Message msg) {          	           	   
      	   // Any message here ends the whole process with status 1.
      	   System.exit(1);
       }

   };
    
    
   }//end thread   
}//end activity
