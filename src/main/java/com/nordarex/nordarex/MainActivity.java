/*
 * Drives a board over TCP from one screen: it picks an image, shows a rotated and resized preview,
 * simulates the job to estimate its time, streams the grayscale pixels to the board, and then
 * starts, pauses, stops or jogs it. Each exchange with the board runs on its own SendCommand
 * thread, which opens a socket, writes one command frame, reads the reply into the GL_ and QoobOS
 * fields and closes. Button handlers pick a command by setting param just before constructing a
 * SendCommand, whose field initializers copy it. A 250 ms MyTimerTask polls status while a job
 * runs and repaints the controls from those shared fields on the UI thread. A checksum of the last
 * upload is kept in preferences and compared with the one the board reports, and that comparison
 * decides whether PLAY offers to resend or only to run.
 */
package com.nordarex.nordarex;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * All connection, job and UI state lives in plain fields that the UI thread, the timer thread and
 * every SendCommand thread read and write, so a value stored by one thread is picked up by the
 * others on their next pass.
 */
public class MainActivity extends Activity
{
    // магические числа - параметры:
    final static int TOOL_LASER=1;
    /**
     * Only TOOL_NICHROME is compared in this class, against QoobOS.TOOL when RUN is confirmed away
     * from the origin: 0 sends a plain SD run, and any other tool opens the START/RESUME/CONTINUE
     * choice.
     */
    final static int TOOL_NICHROME=0;
    final static int TOOL_GRAVER=2;


    /// магические числа  - команды запрос/отправка для сервера
    final static int EVENT_LINE=255;
    final static int EVENT_LINE2=254;

    final static int EVENT_RUN=1;
    final static int EVENT_PAUSA=2;
    final static int EVENT_STOP=3;
    final static int EVENT_ESTOP=4;
    final static int EVENT_STEP=5;
    final static int EVENT_END_AP=6;
    final static int EVENT_START_AP=7;
    final static int EVENT_RESET=66;
    final static int EVENT_RESET_L=98;
    final static int EVENT_GET_INFO2=99;// информация о чипе
    final static int EVENT_GET_INFO=100;
    final static int EVENT_RUN_SD=101;
    final static int EVENT_START_FROM_THIS=102;
    final static int EVENT_FORMAT_NOPRINT=102;// формат
    final static int EVENT_FORMAT=70;// формат
    final static int EVENT_CONTINUE=103;// продолжить работу

    final static int EVENT_PRINT = 80;
    final static int EVENT_LCD_FLASH=9;

    final static int EVENT_MUL_ADD=14;
    final static int EVENT_MUL_DEC=15;

    final static int EVENT_POWER_RUN_OFF=16;
    final static int EVENT_POWER_RUN_ON=17;

    final static int EVENT_SET_SENSOR_X_L=180;
    final static int EVENT_SET_SENSOR_Y_U=181;
    final static int EVENT_SET_SENSOR_X_R=182;
    final static int EVENT_SET_SENSOR_Y_D=183;

    final static int EVENT_ENCODER_INCLUDE=21;
    final static int EVENT_IR_INCLUDE=20;

    final static int EVENT_SET_PARAM_COORDINATE=200;
    final static int EVENT_SET_COORDINATE=201;

    final static int EVENT_SAVE_PARAMETR =205;
    final static int EVENT_READ_PARAMETR =206;
    final static int EVENT_RESTORE =184;
    final static int EVENT_TEST =84;
    final static int EVENT_GO_TEST =71;

    /**
     * EVENT_LOAD_BMP_FILE selects the pixel upload branch of SendCommand. EVENT_GET_INFO2,
     * EVENT_SAVE_PARAMETR and EVENT_READ_PARAMETR have their own branches, and every other code
     * goes through the generic status exchange.
     */
    final static int EVENT_LOAD_FILE=128;
    final static int EVENT_LOAD_BMP_FILE=129;

    final static int EVENT_NEXT_TOOL=30;
    final static int EVENT_NEXT_TYPE=31;
    final static int EVENT_NEXT_ITERATION=32;
    final static int EVENT_NEXT_TYPERETURN=33;
    final static int EVENT_NEXT_TYPESTART=34;

    final static int EVENT_GO_MIN=50;
    final static int EVENT_GO_05=51;
    final static int EVENT_GO_10=52;
    final static int EVENT_GO_100=53;
    final static int EVENT_SET_ZERO=58;
    final static int EVENT_GO_ZERO=59;
    final static int EVENT_X_ADD=60;
    final static int EVENT_X_DEC=61;
    final static int EVENT_Y_ADD=62;
    final static int EVENT_Y_DEC=63;

    final static int EVENT_TEM_ADD=10;
    final static int EVENT_TEM_DEC=11;
    final static int EVENT_TEM_GET=12;

//// магические числа  - изменение интерфейса    
    final static int BG_COLOR_STEP = 0xff000000;
    final static int BG_COLOR_ACTIVE = 0xffff9999;
    /**
     * Request codes that onActivityResult uses to tell a gallery pick apart from a return from the
     * Tools screen.
     */
    static final int GALLERY_REQUEST = 1;
    static final int TOOLS_REQUEST = 2; // настройки


    /**
     * The image path, upload checksum, rotation and target size are saved under these keys in
     * onPause and read back in onCreate, so the checksum comparison with the board still holds
     * after a restart.
     */
    static final String APP_PREFERENCES = "mysettings";
    static final String APP_PREFERENCES_FILE = "file";
    static final String APP_PREFERENCES_IP = "ip";
    static final String APP_PREFERENCES_PORT = "port";
    static final String APP_FULLCONTROLCODE = "fullcontrolcode";
    static final String APP_CONTROLBYTE = "controlbyte";
    static final String APP_ROTATE = "rotate";
    static final String APP_WIDHT = "widht";
    static final String APP_HEIGHT = "height";



    SharedPreferences mSettings;
	Context context;

    ImageView mImageView;
    ImageView mVectorView;
    TextView mViewInfo;
    TextView mViewScrInfo;
    TextView mViewVersion;
    TextView mViewTemperature;
    TextView mViewSpeed;
    LinearLayout lBorder;       // граница прогресс бара
    ProgressBar progressBar;
    EditText E_IP;
    EditText E_PORT;
    LinearLayout lIP;
    boolean Layout_IP;
    Button B_IP;
    Button B_POWER;
    Button B_LOAD;
    Button B_PLAY;
    Button B_T_ADD;
    Button B_T_DEC;
    Button B_S_MIN;
    Button B_S_05;
    Button B_S_10;
    Button B_S_100;
    Button B_SEND;
    Button B_S_ADD;
    Button B_S_DEC;

    TextView mClickMe;
    ImageView B_LOGO;

	ImageView B_ROTATE;
	ImageView B_TOOLS;

	
    ImageButton B_UP;
    ImageButton B_DOWN;
    ImageButton B_LEFT;
    ImageButton B_RIGHT;
    ImageButton B_ZERO;

    Locale GL_START_TIME;
   
    int GL_TEMPERATURE =0;
    
    /**
     * Index 0..3 of the selected jog step; the timer highlights the matching button from it.
     */
    int GL_STEP =0;
    String GL_FILE = "";
    /**
     * Counts 250 ms timer ticks during MODE_SEND, so dividing by 4.0 gives seconds: 10 ticks show
     * 2.50 sec.
     */
    int GL_TIMER=0;

	/**
	 * Progress from 0 to 100, shared by the simulation, the upload and the configuration reads and
	 * writes.
	 */
	double GL_PERCENT=0;
    /**
     * Raw pixel size of the image file as read from its bounds. readImage swaps the two values for
     * a 90 or 270 degree rotation, so they describe the rotated source.
     */
    int GL_WIDTH = 0;
    int GL_HEIGHT = 0;
	/**
	 * Target size after rotation and resize. 0 x 0 means readImage should take over the rotated
	 * source size.
	 */
	int GL_WIDTH_NEW = 0;
    int GL_HEIGHT_NEW = 0;
	int GL_CHIP_VERSION=0;// байт
	int GL_CHIP_WIDTH=0;
	int GL_CHIP_HEIGHT=0;
	int GL_CHIP_FULLCONTROLCODE=0;
	int GL_CHIP_CONTROLBYTE=0;
	int GL_CHIP_TOTAL_WORK =0;// сколько файлов было отработано
	int GL_CHIP_TOTAL_TIME=0;// общее время наработки

	/**
	 * Checksum of the last upload on this side. Zeroing both values forces a mismatch with the
	 * board's values, so PLAY offers to send the file again.
	 */
	int GL_FULLCONTROLCODE=0;    
	int GL_CONTROLBYTE=0;

	Resize resize;

	/**
	 * The board's work time as of the last printing tick, used to back-date the start time in the
	 * finish notification.
	 */
	int lastmillisecond=0;


    // параметры и флаги  пришедшие от платы
    boolean GL_CHIP_FIRE = false; // бит
	boolean GL_CHIP_POWER = false;// бит
    boolean GL_CHIP_SDCARD = false;
   	boolean GL_CHIP_SD = false;// бит
    boolean GL_CHIP_FILE = false;// бит


    float GL_SPEED_MUL=0;
    float GL_TOTAL_TIME=0; // общее время работы (мс)
	float GL_WORK_TIME=0;
    float GL_X=0;
    float GL_Y=0;
    byte GL_ROTATE = 0; // поворот: 0 - 0, 1 - 90, 2 - 180, 3 - 270

	/**
	 * Opens the gallery picker; the chosen image comes back in onActivityResult under
	 * GALLERY_REQUEST. The view argument is not used, and onClick passes null.
	 */
	public void onScr(View view)
	{
    	Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);  
    	photoPickerIntent.setType("image/*");  
    	startActivityForResult(photoPickerIntent, GALLERY_REQUEST);  
	}
	
	/**
	 * Command code for the next SendCommand. Its field initializers copy param and param_value at
	 * construction, so setting param and constructing straight away ties that code to that thread
	 * even if param changes right after.
	 */
	int param=0;	// параметр в кнопках
	int param_value=0; 
	/**
	 * MODE_SEND makes the timer hide the controls and show upload progress; any other mode gives
	 * the normal status view.
	 */
	int CurrentMode=MODE_RUN;
	static final int MODE_STOP = 0;
    static final int MODE_RUN = 1;    
    static final int MODE_SEND = 2;    

	/**
	 * Set true after each completed exchange and false after any failed one. Most actions check it
	 * before they send anything.
	 */
	boolean connect=false;
	/**
	 * Overwritten from the status bits on every status reply; handlers also set play_state
	 * themselves so the screen reacts before the next reply arrives.
	 */
	boolean power_state=false;
	boolean play_state=false;

    /**
     * Runs one exchange per thread: it opens a socket to the address in the IP and port fields,
     * writes one command frame, waits for a one-byte acknowledgement, reads any 32-byte reply into
     * the shared fields, and closes. flag_end tells blocking callers how the exchange ended.
     */
    class SendCommand extends Thread
    {
        int code=param;
        int value=param_value;
        String filename= GL_FILE;

        /**
         * 0 while pending, 1 when the exchange finished, -1 when it threw. get_param and set_param
         * poll this value.
         */
        int flag_end=0;

    	Socket socket;
   	 	OutputStream out;
    	InputStream in;

        /**
         * Replaces the code and value copied at construction and resets flag_end. Call it before
         * start, so the thread never depends on param.
         */
        public void SetCommand(int f_code,int f_value)
        {
        	code=f_code;
         	value=f_value;
         	flag_end=0;
        }


        @Override
        public synchronized void run() {
            super.run();
            try {
            	
            	if (code==EVENT_LOAD_BMP_FILE)
            	{
					// A port field that is not a number makes Integer.valueOf throw. That ends in
					// the catch below and marks the link as lost.
					socket = new Socket(E_IP.getText().toString(), Integer.valueOf(E_PORT.getText().toString()));
  					out = socket.getOutputStream();
					in = socket.getInputStream();
            
                    // Decodes the file at full resolution in ARGB_8888; unlike the sampled
                    // preview, every pixel goes into the stream.
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            	 	Bitmap bitmap = BitmapFactory.decodeFile(filename, opt);
            	
                    Matrix matrix = new Matrix(); 
            	
                    // Uses the same rotate-then-scale as readImage, but on the full image, so the
                    // uploaded size comes out at GL_WIDTH_NEW x GL_HEIGHT_NEW, give or take
                    // rounding. The ratios use GL_WIDTH and GL_HEIGHT as swapped by the last
                    // readImage.
                    matrix.postRotate((GL_ROTATE==1?90:(GL_ROTATE==2?180:(GL_ROTATE==3?270:0))));
                    matrix.postScale(((float) GL_WIDTH_NEW) / GL_WIDTH, ((float) GL_HEIGHT_NEW) / GL_HEIGHT);
                        
            	 	bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),matrix, true);
            	 		
            	 	if (bitmap!=null)
            	 	{
						 int height = bitmap.getHeight();// GL_HEIGHT_NEW
						 int width = bitmap.getWidth();//GL_WIDTH_NEW
						 int value=0;
						 // Starts at 8 because send[0..7] hold the size header, which travels at
						 // the front of the first 1024-byte block.
						 int P=8;//счетчик передачи
						 int R=0;
						 int g=0;
							
						 int b=0;
						 byte [] send = new byte[1024]; 

						 // The checksum is rebuilt from nothing for this upload.
						 GL_FULLCONTROLCODE=0;
						 // A two-byte frame announces the upload, and one acknowledgement byte is
						 // awaited before the data stream starts.
						 send[0] = (byte) EVENT_LOAD_BMP_FILE;
						 send[1] = 0;
							
							
						 out.write(send, 0, 2);
						 in.read();
							

						 // Size header, low byte first: width in bytes 0-3 and height in 4-7. A
						 // width of 300 (0x12C) gives 0x2C, 0x01, 0, 0.
						 send[3] = (byte) ( width >>24); 
    		   			 send[2] = (byte) ( width >>16); 
               			 send[1] = (byte) ( width >>8); 
               			 send[0] = (byte) ( width >>0); 

						 send[7] = (byte) ( height >>24); 
    		   			 send[6] = (byte) ( height >>16); 
               			 send[5] = (byte) ( height >>8); 
               			 send[4] = (byte) ( height >>0); 
							
    		   	  		// Row-major scan with one gray byte per pixel, in the same order as the
    		   	  		// simulation in send_run.
    		   	  		for(int y=0; y<height; y++)
   	 	      	  		{
   	 	      	  			for(int x=0; x<width; x++)
   	 	      	  			{	// достаем значение
								 value=bitmap.getPixel(x,y);
								 R = Color.red(value);
								 g = Color.green(value);
                   	 	      	 b = Color.blue(value);

                   	 	      	 // переводим в серое
                   	 	      	 value=(int)(0.299*R+0.587*g+0.114*b);
							
                   	 	      	 // Adds the gray value to the running sum. A pure red pixel (255,
                   	 	      	 // 0, 0) gives 0.299*255 = 76.2, stored and added as 76.
                   	 	      	 GL_FULLCONTROLCODE+=value;
                   	 	      	 // сохраняем точку 
                   	 	      	 send[P]=(byte)value;
                   	 	      	 P++;	   	 	      	  		  
                   	 	      	 // Each full block waits for one acknowledgement byte before
                   	 	      	 // filling again from index 0. A 100x50 image streams 8 + 5000 +
                   	 	      	 // 32 = 5040 bytes: four full blocks and a 944-byte remainder.
                   	 	      	 if (P==1024) // буфер заполнен - отправляем
                   	 	      	 {
									out.write(send, 0, 1024);
									in.read();
									P=0;
												
									// Progress moves only when a block goes out, as the fraction
									// of rows done.
									GL_PERCENT=((double)y)/height*100.0;
								 }		
   	 	      	  			}

   	 	      	  		}
   	 	      	  		
						// итоговые параметры файла
							
						GL_FULLCONTROLCODE+=GL_ROTATE;
						// The rotation is added into the sum, so the same image at another
						// rotation gets a different checksum. Copying the result into the chip
						// fields turns the preview gray on the next tick without waiting for an
						// info reply.
						GL_CHIP_FULLCONTROLCODE=GL_FULLCONTROLCODE;
							
						// 32-byte trailer: total time in bytes 0-3 and the checksum in bytes
						// 28-31, both low byte first; the bytes in between stay zero.
						byte [] parameter = new byte[32];
							
						// время работы
						int total_time=(int)(QoobOS.TimeTotal*2L/100L);
						// QoobOS.TimeTotal is the result of the simulation in send_run, which has
						// to run before this upload. It is multiplied by 2 and divided by 100, so
						// 5000 becomes 100.
						GL_TOTAL_TIME=total_time;
						parameter[3] = (byte) ( total_time  >>24); 
						parameter[2] = (byte) ( total_time  >>16); 
            			parameter[1] = (byte) ( total_time  >>8); 
            			parameter[0] = (byte) ( total_time  >>0);

						// контрольная сумма
						parameter[31] = (byte) ( GL_FULLCONTROLCODE  >>24); 
						parameter[30] = (byte) ( GL_FULLCONTROLCODE  >>16); 
            			parameter[29] = (byte) ( GL_FULLCONTROLCODE  >>8); 
            			parameter[28] = (byte) ( GL_FULLCONTROLCODE  >>0);

						// The control byte is the XOR of the four checksum bytes. A sum of
						// 0x00012345 gives 0x45^0x23^0x01^0x00 = 0x67 = 103, and a negative byte
						// result is lifted into 0..255.
						GL_CONTROLBYTE=(byte)(parameter[28] ^ parameter[29] ^ parameter[30] ^ parameter[31]);
						if (GL_CONTROLBYTE<0) GL_CONTROLBYTE+=256; 	// в джаве нет unsigned
						GL_CHIP_CONTROLBYTE=GL_CONTROLBYTE;
							
						///////////////////////////
						// 32 байта параметров
						///////////////////////////
	   	  	  			for (int j=0;j<32;j++)
	   	  	  			{
	   	  	  			 	send[P]=parameter[j];
	   	  	  			 	P++;
	   	  	  			 	if (P==1024)
	   	  	  			 	{
								 out.write(send, 0, 1024);
								 in.read();
								 P=0;
							}		
  	 	      	  		}
							
						// отправляем остаток
						out.write(send, 0, P);
						in.read();

            	 		out.close();
						in.close();
            	 		socket.close();
                   
                   		// Leaving MODE_SEND hands the screen back to the timer's normal view.
                   		CurrentMode=MODE_STOP;
            	 	}
					param=0;
				}
            	else
	        	if (code==EVENT_GET_INFO2)
	        	{
	        		long start_time=System.currentTimeMillis();
								 
				 	socket = new Socket(E_IP.getText().toString(), Integer.valueOf(E_PORT.getText().toString()));
		  			out = socket.getOutputStream();
					in = socket.getInputStream();


					/////
					// запрашиваем состояние
					// ожидаем ответ
					// получаем параметры		
			
					byte [] command = new byte[2];
            		byte [] parameter = new byte[32];

            		// Two-byte request: the code followed by a zero byte.
            		command[0] = (byte) code;

					out.write(command, 0, 2);
					in.read();
		
					// сам ответ от агрегата
			        
			  		for(int x=0; x<32; x++)
 					{
			  			parameter[31-x] =  (byte) in.read();
					}
							 
					// Converts signed bytes to 0..255, so -1 becomes 255.
					GL_CHIP_VERSION=(parameter[30]<0?parameter[30]+256:parameter[30]);
					GL_CHIP_CONTROLBYTE=(parameter[29]<0?parameter[29]+256:parameter[29]);
					GL_CHIP_POWER = (parameter[28]!=0);
							
					// Layout of the info reply: ints at offsets 24, 20, 16, 12, 8 and 4, single
					// bytes at 28 to 30, and flag bytes 0 to 2.
					GL_CHIP_WIDTH=ByteBuffer.wrap(parameter).getInt(24)  ;
					GL_CHIP_HEIGHT=ByteBuffer.wrap(parameter).getInt(20)  ;
					GL_CHIP_FULLCONTROLCODE=ByteBuffer.wrap(parameter).getInt(16)  ;
					GL_TOTAL_TIME=ByteBuffer.wrap(parameter).getInt(12)  ;
					GL_CHIP_TOTAL_WORK =ByteBuffer.wrap(parameter).getInt(8)  ;
					GL_CHIP_TOTAL_TIME=ByteBuffer.wrap(parameter).getInt(4)  ;
							

					GL_CHIP_SDCARD = (parameter[2]!=0);
					GL_CHIP_SD = (parameter[1]!=0);
					GL_CHIP_FILE = (parameter[0]!=0);
							
							
					out.close();
					in.close();
 					socket.close();
 					
 		  		    // The link counts as up only after the whole reply has been read and the
 		  		    // socket closed.
 		  		    connect=true;
 		  		    
 		  		    Log.e("лог", "соединение установлено-"+Long.toString(System.currentTimeMillis()-start_time));
		   	  
				}	     
	        	else
	        	if (code==EVENT_SAVE_PARAMETR)
	        	{
	        		long start_time=System.currentTimeMillis();
								 
				 	socket = new Socket(E_IP.getText().toString(), Integer.valueOf(E_PORT.getText().toString()));
		  			out = socket.getOutputStream();
					in = socket.getInputStream();


						/////
						// посылаем редактируемое
						// ожидаем подтверждение
						// формируем параметры по номеру		
			
					byte [] command = new byte[32];

            		// 32-byte frame with the code and the parameter number in front.
            		// QoobOS.parameter_to_buffer fills the frame for that parameter number, and
            		// one acknowledgement byte confirms the write.
            		command[0] = (byte) code;
            		// The parameter number travels as a single byte through this cast.
            		command[1] = (byte) value;

					QoobOS.parameter_to_buffer(value,command);
					
					out.write(command, 0, 32);
					in.read();
							
					out.close();
					in.close();
 					socket.close();
 					
 		  		    connect=true;
 		  		    
 		  		    Log.e("лог", "соединение установлено-"+Long.toString(System.currentTimeMillis()-start_time));
		   	  
				}	     
	        	else
	        	if (code==EVENT_READ_PARAMETR)
	        	{
	        		// Sends the code and the parameter number, takes one acknowledgement and a
	        		// 32-byte reply stored back to front as in the info branch, then has
	        		// QoobOS.buffer_to_parameter decode it for that number.
	        		long start_time=System.currentTimeMillis();
								 
				 	socket = new Socket(E_IP.getText().toString(), Integer.valueOf(E_PORT.getText().toString()));
		  			out = socket.getOutputStream();
					in = socket.getInputStream();


					/////
					// посылаем номер
					// ожидаем подтверждение
					// формируем параметры по номеру		
			
					byte [] command = new byte[2];
            		byte [] parameter = new byte[32];

            		command[0] = (byte) code;
            		command[1] = (byte) value;

					out.write(command, 0, 2);
					in.read();
							
						// сам ответ от агрегата
			        
			  		for(int x=0; x<32; x++)
 					{
			  			parameter[31-x] =  (byte) in.read();
					}
		
					
					QoobOS.buffer_to_parameter(value,parameter);
					
					
					
					out.close();
					in.close();
 					socket.close();
 					
 		  		    connect=true;
 		  		    
 		  		    Log.e("лог", "соединение установлено-"+Long.toString(System.currentTimeMillis()-start_time));
		   	  
				}	     
            	else
        		{
            		long start_time=System.currentTimeMillis();
         
            		socket = new Socket(E_IP.getText().toString(), Integer.valueOf(E_PORT.getText().toString()));
  					out = socket.getOutputStream();
					in = socket.getInputStream();
				
					// The reset frame gets only its acknowledgement, so no status fields change.
					if (code==EVENT_RESET)// сброс чтобы не обрабатывалось состояние
            		{
						// не получаем состояние только подтверждение
						byte [] command = new byte[2];
            			command[0] = (byte) code;
        
            			out.write(command, 0, 2);
				
 						in.read();// подтверждение
   					}
   					else
					{	// получаем обновленное состояние
						// Four-byte frame [code, 0, 100, 0]. The board sends two bytes before the
						// 32-byte status block, and both are skipped.
						byte [] command = new byte[4];
            			command[0] = (byte) code;
            			command[2] = (byte) 100;

            			out.write(command, 0, 4);
				
 						in.read();// подтверждение
      					in.read();

			  			// сам ответ от агрегата
			        
			  			byte [] parameter = new byte[32];
		
			  			for(int x=0; x<32; x++)
 					    {
			  				parameter[31-x] =  (byte) in.read();
						}
		
						// тут сами параметры
				
						play_state = ((parameter[31]& 4) >0);
					    power_state = ((parameter[31]& 1) >0);
					    GL_CHIP_FIRE = ((parameter[31]& 2) >0);
				
						// контрольная сумма
						GL_CHIP_CONTROLBYTE=(parameter[29]<0?parameter[29]+256:parameter[29]);
				
						// температура
						GL_TEMPERATURE=(parameter[28]<0?parameter[28]+256:parameter[28]);
				
						// координаты и время (float)
						GL_X=ByteBuffer.wrap(parameter).getFloat(24);
						GL_Y=ByteBuffer.wrap(parameter).getFloat(20);
						GL_TOTAL_TIME=ByteBuffer.wrap(parameter).getFloat(12);
						GL_SPEED_MUL=ByteBuffer.wrap(parameter).getFloat(8);
						GL_WORK_TIME=ByteBuffer.wrap(parameter).getFloat(4);

 					    // Byte 2 packs the iteration in bits 7-6 (stored plus one, so 1..4), the
 					    // tool in bits 5-2 and the type in bits 1-0. A value of 0x95 gives
 					    // iteration 3, tool 5 and type 1.
 					    QoobOS.Iteration = (byte) (((parameter[2] & 192)>>6));
        				QoobOS.Iteration++;
						QoobOS.TOOL = (byte) (((parameter[2] & 60)>>2));
						QoobOS.TYPE = (byte) ((parameter[2] & 3));
        				QoobOS.TypeReturn = (byte)(parameter[1]&3) ;
   					}

					out.close();
					in.close();
 					socket.close();
 					
 		  		    connect=true;
 		  		    
 		  		    Log.e("лог", "соединение установлено-"+Long.toString(System.currentTimeMillis()-start_time));
 				}

				// Reached only after every read and close succeeded; get_param and set_param wait
				// for this 1.
				flag_end=1;
        }
        catch(Exception e)
        {
            // при ошибке
			connect = false;

  		  	Log.e("лог", "ошибка соединения"+e.getMessage());
			flag_end=-1;
			// A failed upload leaves MODE_SEND too, so the timer gives the controls back, and the
			// socket of any failed exchange is closed, so the board is free for the next command.
			if (code==EVENT_LOAD_BMP_FILE) CurrentMode=MODE_STOP;
			try { if (socket!=null) socket.close(); } catch (IOException closing) { closing.printStackTrace(); }
  
        }

 		return;
    }


	} // конец SendCommand


    
   
    /**
     * Runs every 250 ms on the Timer's thread and posts all widget work through runOnUiThread. In
     * MODE_SEND it only shows progress. Otherwise it polls status while printing, fires the finish
     * notification once when printing stops, and repaints every control from the shared fields.
     */
    class MyTimerTask extends TimerTask {

    /**
     * Ticks since the last status poll during printing.
     */
    private int timer=0;
    
       @Override
       public void run() {
    	  		if (CurrentMode == MODE_SEND) // идет подготовка или отправка файла
                {
                    runOnUiThread(new Runnable() {
                        public void run() {
                           	// Incremented inside the posted Runnable, so the count follows the UI
                           	// posts made at four per second.
                           	GL_TIMER++;

						   	mViewInfo.setText(String.format("%.2f", GL_PERCENT ) + "% " +String.format("%.2f", GL_TIMER/4.0 ) + "sec" );
                   			E_IP.setVisibility(View.GONE);
                   			E_PORT.setVisibility(View.GONE);
                   			
                   			B_PLAY.setVisibility(View.GONE);
                    		B_S_ADD.setVisibility(View.GONE);
                    		B_S_DEC.setVisibility(View.GONE);
                    		B_T_ADD.setVisibility(View.GONE);
                    		B_T_DEC.setVisibility(View.GONE);
                    		mViewSpeed.setVisibility(View.GONE);
                    		mViewTemperature.setVisibility(View.GONE);

                    		B_SEND.setVisibility(View.GONE);
                    		B_POWER.setVisibility(View.GONE);
                    		B_S_MIN.setVisibility(View.GONE);
                    		B_UP.setVisibility(View.GONE);
                    		B_S_05.setVisibility(View.GONE);
                    		B_LEFT.setVisibility(View.GONE); 
                    		B_ZERO.setVisibility(View.GONE);
                    		B_RIGHT.setVisibility(View.GONE);
                    		B_S_10.setVisibility(View.GONE);
                    		B_DOWN.setVisibility(View.GONE);
                    		B_S_100.setVisibility(View.GONE);
                    		B_SEND.setVisibility(View.GONE);

                    		B_ROTATE.setVisibility(View.GONE);
                    		B_TOOLS.setVisibility(View.GONE);

                    		// The border grows to 500 x 500 to frame the progress bar during a
                    		// send.
                    		android.view.ViewGroup.LayoutParams params;	
                    		params=lBorder.getLayoutParams();
                    		params.height = 500;
							params.width = 500;
							progressBar.setVisibility(View.VISIBLE);


							progressBar.setProgress((int)(GL_PERCENT));					
							
							
                    		lBorder.setLayoutParams(params);
                        }
                    });



               }	        	
		       else
               {
   	           if (play_state) // идет печать
                {
						timer++;
                   	   // Keeps the latest work time so the notification can place the start time
                   	   // that far before the finish.
                   	   lastmillisecond=(int)GL_WORK_TIME;		
                   
			    	   // Marks that a job was seen running, which arms the one-off finish
			    	   // notification.
			    	   run_start=true;
                   	   if (timer>=10)// раз в 2.5 секунды
					   {
                   	   timer=0;
                   	
						// The timer passes its code with SetCommand and leaves param to the buttons,
						// so a button tapped at the same moment keeps its own command.
						SendCommand status=new SendCommand();
						status.SetCommand(EVENT_TEM_GET, 0);
						status.start();
					   }				
   
	        	} else  
			
				if (run_start) // печать закончилась - оповещаем
				{
					// First tick after play_state drops while run_start is set: the info is
					// refreshed, one notification is posted, and run_start is cleared so the
					// notification fires once per job.
					SendCommand info=new SendCommand();
					info.SetCommand(EVENT_GET_INFO2, 0);
					info.start();

					// Tapping the notification opens this activity again.
					Intent intent = new Intent(context, MainActivity.class);

					PendingIntent pendingIntent =  PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					NotificationManager mNotifyMgr =(NotificationManager) getSystemService(NOTIFICATION_SERVICE);

					// строим уведомление из Builder
					Notification notification = new NotificationCompat.Builder(context, "default")
									.setSmallIcon(R.mipmap.ic_launcher_small)
									.setContentTitle("NordaRex")
									.setContentText("Start "+new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(System.currentTimeMillis()-lastmillisecond))+" End "+new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date())+"("+new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date())+")")
									.setContentIntent(pendingIntent)
									.setAutoCancel(true).build();
				
					// Alert once and play the default sound; setAutoCancel dismisses the
					// notification when it is tapped.
					notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE; 										
					notification.defaults |= Notification.DEFAULT_SOUND;
				
					// отправляем
            		mNotifyMgr.notify(1, notification);
					((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(400);
		
                    run_start=false;// чтобы больше ничего не посылать
			    }
                
       			runOnUiThread(new Runnable() {
                      public void run() {

                           	// Matching checksums mean the board holds this image, and the preview
                           	// turns grayscale. On a mismatch the preview fades to 30% alpha.
                           	// stat_screen skips setting the same filter again on every tick.
                           	if (GL_CHIP_CONTROLBYTE==GL_CONTROLBYTE)
                           	{	// чтобы не мигало
									if (stat_screen!=1)
									{
	                           			stat_screen=1;
 		                          		ColorMatrix matrix = new ColorMatrix();
        		                  		matrix.setSaturation(0);
				
                		          		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                        		  		mImageView.setColorFilter(filter);
                        	  		}	
								}
								else
								{
	                       			if (stat_screen!=2)
	                       			{
	                         			stat_screen=2;
 		                          		// Identity color matrix except for alpha, which is
 		                          		// multiplied by 0.3.
 		                          		ColorMatrix matrix = new ColorMatrix(new float[] {
                                			1, 0, 0, 0, 0,
                                			0, 1, 0, 0, 0,
                                			0, 0, 1, 0, 0,
                                			0, 0, 0, 0.3f, 0 });
				
                		          		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                        		  		mImageView.setColorFilter(filter);
                        	  		}	
                        		}
                        				
							   	// Boards at version 10 or above also get the tool label, a
							   	// direction mark for TYPE (0 >, 1 <, other <>), the iteration and
							   	// the return type; version 12 with TYPE 1, iteration 3 and return
							   	// 0 reads v1.12 + label + "<30".
							   	mViewVersion.setText("v1."+Integer.toString(GL_CHIP_VERSION)+((GL_CHIP_VERSION >= 10)?(GET_TYPE_WORK()+((QoobOS.TYPE == 0) ? ">" : ((QoobOS.TYPE == 1) ? "<" : "<>"))+Integer.toString(QoobOS.Iteration)+Integer.toString(QoobOS.TypeReturn)):(""))); // это внутренние параметры


							   	// Target size in pixels and in millimetres, counted as pixels
							   	// times STEP_POINT: 400 px at a STEP_POINT of 0.1 shows 40.00.
							   	mViewScrInfo.setText(Integer.toString(GL_WIDTH_NEW) + " x " + Integer.toString(GL_HEIGHT_NEW) + "(px)  " + String.format("%.2f", GL_WIDTH_NEW*QoobOS.STEP_POINT)+" x "+String.format("%.2f", GL_HEIGHT_NEW*QoobOS.STEP_POINT)+"(mm)");

                           	  	// Shows the connection mark, X and Y, then the remaining minutes
                           	  	// while printing ((total - work) / 60000, so 600000 and 120000
                           	  	// give 8.00) or the total when idle, then the board's work count
                           	  	// and its total time divided by 3600.
                           	  	mViewInfo.setText(((connect)?"√":"×")+" X:" + String.format("%.2f", GL_X) + " Y:" + String.format("%.2f", GL_Y)+ " | " + ((play_state) ? String.format("%.2f", (GL_TOTAL_TIME-GL_WORK_TIME)/60000.0) : String.format("%.2f", GL_TOTAL_TIME / 60000.0)) + " | " + Integer.toString(GL_CHIP_TOTAL_WORK)+"/"+String.format("%.1f",GL_CHIP_TOTAL_TIME/3600.0));

                           	  	// A raw 128 shows as 128/255*100 = 50.20%.
                           	  	mViewTemperature.setText(String.format("%.2f", (GL_TEMPERATURE/255.0)*100.0) + "%" );
 	                       	
                           	  	if (GL_CHIP_FIRE) 
 	                          	 		mViewTemperature.setTextColor(Color.RED);
								else
 	                          	 		mViewTemperature.setTextColor(Color.BLACK);

							    mViewSpeed.setText(String.format("%.1f", GL_SPEED_MUL));

                            	// Label shows RUN when idle; while playing it shows STOP plus the
                            	// current board power state.
                            	B_PLAY.setText( (play_state) ? ("STOP"+((GL_CHIP_POWER)?"(OFF)":"(ON)")):"RUN");
                            	if (play_state) 
                            	{
                            	 	B_PLAY.getBackground().setColorFilter(BG_COLOR_ACTIVE, PorterDuff.Mode.MULTIPLY);


                            		B_PLAY.setTextColor(Color.WHITE);
                            	} else
                            	{
                            	 	B_PLAY.getBackground().setColorFilter(null);
                            	 	
                            		B_PLAY.setTextColor(Color.BLACK);
                            	
                            	}         
                           

		                        B_POWER.setText( ((power_state) ? "OFF":"ON")+((!GL_CHIP_POWER)?"(ON)":"(OFF)"));

					
								if (power_state) 
         		            	{
                    		  		B_POWER.getBackground().setColorFilter(BG_COLOR_ACTIVE, PorterDuff.Mode.MULTIPLY);
                    		  		B_POWER.setTextColor(Color.WHITE);
            	          	    } else
            	               	{
                    				B_POWER.getBackground().setColorFilter(null);
                    				B_POWER.setTextColor(Color.BLACK);
            	               	}       
		                        
							// Only the button whose index equals GL_STEP is darkened; the other
							// three lose their filter.
							if (GL_STEP == 0) {
                            	B_S_MIN.getBackground().setColorFilter(BG_COLOR_STEP, PorterDuff.Mode.MULTIPLY);


                            	B_S_MIN.setTextColor(Color.WHITE);
                        	} else {
                            	B_S_MIN.getBackground().setColorFilter(null);
                            	B_S_MIN.setTextColor(Color.BLACK);
                        	}
                        	if (GL_STEP == 1) {
                            	B_S_05.getBackground().setColorFilter(BG_COLOR_STEP, PorterDuff.Mode.MULTIPLY);
                
                
                            	B_S_05.setTextColor(Color.WHITE);
                        	} else {
                            	B_S_05.getBackground().setColorFilter(null);
                            	B_S_05.setTextColor(Color.BLACK);
                        	}
                        	if (GL_STEP == 2) {
                            	B_S_10.getBackground().setColorFilter(BG_COLOR_STEP, PorterDuff.Mode.MULTIPLY);
                
                
                            	B_S_10.setTextColor(Color.WHITE);
                        	} else {
                            	B_S_10.getBackground().setColorFilter(null);
                        	    	B_S_10.setTextColor(Color.BLACK);
                        		}
                       		if (GL_STEP == 3) {
                            	B_S_100.getBackground().setColorFilter(BG_COLOR_STEP, PorterDuff.Mode.MULTIPLY);
                
                
                            	B_S_100.setTextColor(Color.WHITE);
                        	} else {
                            	B_S_100.getBackground().setColorFilter(null);
                            	B_S_100.setTextColor(Color.BLACK);
                        	}
        

							// The cursor overlay is rebuilt only when the position changes; the
							// sentinel start values force the first draw.
							if ((old_GL_X!=GL_X || old_GL_Y!=GL_Y)) // чтобы особо не обновлять
							{
								old_GL_Y=GL_Y;
								old_GL_X=GL_X;
		   		           		setCursor();
							}
							// While printing, the jog and setup controls are hidden and the border
							// shrinks to a 50-high strip.
							if (play_state)
   							{
                				B_POWER.setVisibility(View.GONE);
                				B_S_MIN.setVisibility(View.GONE);
                				B_UP.setVisibility(View.GONE);
                				B_S_05.setVisibility(View.GONE);
                				B_LEFT.setVisibility(View.GONE); 
                				B_ZERO.setVisibility(View.GONE);
                				B_RIGHT.setVisibility(View.GONE);
                				B_S_10.setVisibility(View.GONE);
                				B_DOWN.setVisibility(View.GONE);
                				B_S_100.setVisibility(View.GONE);
                				B_SEND.setVisibility(View.GONE);
                				B_ROTATE.setVisibility(View.GONE);
                				B_TOOLS.setVisibility(View.GONE);

                    			android.view.ViewGroup.LayoutParams params;	
                   				params=lBorder.getLayoutParams();
                   				params.height = 50;
								params.width = 0;

                    			lBorder.setLayoutParams(params);
   							
   							} else
							{
 								// When idle, every control comes back, the progress bar is hidden
 								// and the border collapses to nothing.
 								E_IP.setVisibility(View.VISIBLE);
                   				E_PORT.setVisibility(View.VISIBLE);
                   			
                   				B_PLAY.setVisibility(View.VISIBLE);
                    			B_S_ADD.setVisibility(View.VISIBLE);
                    			B_S_DEC.setVisibility(View.VISIBLE);
                    			B_T_ADD.setVisibility(View.VISIBLE);
                    			B_T_DEC.setVisibility(View.VISIBLE);
                    			mViewSpeed.setVisibility(View.VISIBLE);
                    			mViewTemperature.setVisibility(View.VISIBLE);
                    		
                				B_SEND.setVisibility(View.VISIBLE);
                				B_POWER.setVisibility(View.VISIBLE);
                				B_S_MIN.setVisibility(View.VISIBLE);
                				B_UP.setVisibility(View.VISIBLE);
                				B_S_05.setVisibility(View.VISIBLE);
                				B_LEFT.setVisibility(View.VISIBLE); 
                				B_ZERO.setVisibility(View.VISIBLE);
                				B_RIGHT.setVisibility(View.VISIBLE);
                				B_S_10.setVisibility(View.VISIBLE);
                				B_DOWN.setVisibility(View.VISIBLE);
                				B_S_100.setVisibility(View.VISIBLE);
                				B_SEND.setVisibility(View.VISIBLE);
                    		    B_ROTATE.setVisibility(View.VISIBLE);
                    		    progressBar.setVisibility(View.GONE);
                    			B_TOOLS.setVisibility(View.GONE);

			                    android.view.ViewGroup.LayoutParams params;	
                   				params=lBorder.getLayoutParams();
                   				params.height = 0;
								params.width = 0;

                    			lBorder.setLayoutParams(params);

  							}
							
                      }
                    });
               }
           }
       }
                
        /**
         * Created in onCreate before the first commands start, because their threads write into
         * it.
         */
        QOOBOS QoobOS;
        /**
         * Set while a print is seen running; cleared after the finish notification, or by PLAY
         * when it stops the job.
         */
        boolean run_start=false;
        
        /**
         * 0 means no filter set yet, 1 grayscale, 2 faded.
         */
        char stat_screen=0;        

        double mul_screen=0;

        /**
         * Far-off start values so the first real position always differs and triggers setCursor.
         */
        float old_GL_Y=-99999;
        float old_GL_X=-99999;
        
        MyTimerTask mMyTimerTask;
        Timer mTimer;
    
        @Override
    	protected void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main);

			// Orientation is locked, so the activity is not recreated by a rotation while threads
			// still write into its fields.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

			context=this;

			// Registers the channel before any notification can be posted.
			initChannels(context);// канал для оповещения даже когда программа закрыта

            mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    		
    		
    		mImageView = findViewById(R.id.imageView);
    		
            mVectorView = findViewById(R.id.vectorView);

            lBorder = findViewById(R.id.linerBorder);
                    		
    		ViewGroup.LayoutParams params;	
    		
    		
   			// A border of zero size hides the progress frame until a send starts.
   			params=lBorder.getLayoutParams();
   			params.height = 0;
			params.width = 0;
                            
      		lBorder.setLayoutParams(params);
      		
      		progressBar = findViewById(R.id.progressBar);
      		progressBar.setVisibility(View.INVISIBLE);

			lIP = findViewById(R.id.linerIP);
			// Starts as shown so the first onResume hides the address panel.
			Layout_IP=true; // сделали видимым
            B_IP = findViewById(R.id.button_IP);

            B_POWER = findViewById(R.id.button_power);
            B_PLAY = findViewById(R.id.button_play);

            B_T_ADD = findViewById(R.id.button_temp_add);
            B_T_DEC = findViewById(R.id.button_temp_dec);
          
            B_S_MIN = findViewById(R.id.button_step_min);
            B_S_05 = findViewById(R.id.button_step_05);
            B_S_10 = findViewById(R.id.button_step_10);
            B_S_100 = findViewById(R.id.button_step_100);

            B_SEND = findViewById(R.id.button_send);
            B_LOAD = findViewById(R.id.button_load);
            B_LOAD.setVisibility(View.GONE);
            
            B_S_ADD = findViewById(R.id.button_speed_add);
            B_S_DEC = findViewById(R.id.button_speed_dec);
            B_LOGO = findViewById(R.id.imageLogo);
 			
 			B_ROTATE= findViewById(R.id.imageRotary);
 			B_TOOLS= findViewById(R.id.imageTools);
 			B_TOOLS.setVisibility(View.GONE);

            B_UP = findViewById(R.id.button_step_up);
             B_DOWN = findViewById(R.id.button_step_down);
            B_LEFT = findViewById(R.id.button_step_left);
            B_RIGHT = findViewById(R.id.button_step_right);
            B_ZERO = findViewById(R.id.button_step_zero);
            
           	mViewVersion = findViewById(R.id.text_version);
           	
           	mViewInfo = findViewById(R.id.text_info);
           	mViewScrInfo = findViewById(R.id.text_scr_info);
           	mViewTemperature = findViewById(R.id.text_temperature);
            mViewSpeed = findViewById(R.id.text_speed);
            mClickMe = findViewById(R.id.text_ClickMe);

    		E_IP = findViewById(R.id.et_ip);
    		E_PORT = findViewById(R.id.et_port);

            E_IP.setText(mSettings.getString(APP_PREFERENCES_IP, "192.168.0.1"));
            E_PORT.setText(mSettings.getString(APP_PREFERENCES_PORT, "8888"));
    		GL_FILE = mSettings.getString(APP_PREFERENCES_FILE, "");

            // Restores the checksum, rotation and target size that go with GL_FILE, so the
            // comparison with the board's checksum still holds.
            GL_FULLCONTROLCODE = mSettings.getInt(APP_FULLCONTROLCODE, 0); 
            GL_CONTROLBYTE = mSettings.getInt(APP_CONTROLBYTE, 0); 
            GL_ROTATE = (byte)mSettings.getInt(APP_ROTATE, 0);
            GL_WIDTH_NEW = mSettings.getInt(APP_WIDHT, 0);
            GL_HEIGHT_NEW = mSettings.getInt(APP_HEIGHT, 0);

			// Dialog fragment reused by the rotate long-press to edit the target size.
			resize =new Resize();

            // A tap sends EVENT_NEXT_TYPE, but only to boards at version 10 or above.
            mViewVersion.setOnClickListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View view)
                {
                    if (GL_CHIP_VERSION<10) return;

                    param=EVENT_NEXT_TYPE;
					(new SendCommand()).start();
                }
            });
            
            // Long press asks for confirmation before sending EVENT_NEXT_TOOL, again only from
            // version 10.
            mViewVersion.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                  	if (GL_CHIP_VERSION<10) return true;
					
                  	AlertDialog.Builder ad = new AlertDialog.Builder(context);
        			ad.setTitle("TOOL");  // заголовок
        			ad.setMessage("Select new tool"); // сообщение

    				ad.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                        }
        			});
           			ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                        	param=EVENT_NEXT_TOOL;
							(new SendCommand()).start();
                        	}
        			});
    				ad.setCancelable(true);
    				ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
       					public void onCancel(DialogInterface dialog) {
       					}
    				});
    				ad.show();
   	
                  return true;
                }
            });

            // Long press on the status line sends EVENT_NEXT_TYPERETURN; a long press on the
            // cursor overlay below does the same.
            mViewInfo.setOnLongClickListener(new View.OnLongClickListener()
            {
                
                @Override
                public boolean onLongClick(View view)
                {
                    param=EVENT_NEXT_TYPERETURN;
                    (new SendCommand()).start();
                    return true;
                }
			});


			// Long press on the size line sends EVENT_NEXT_ITERATION.
			mViewScrInfo.setOnLongClickListener(new View.OnLongClickListener()
            {
                
                @Override
                public boolean onLongClick(View view)
                {
                	param=EVENT_NEXT_ITERATION;
                    (new SendCommand()).start();
                    return true;
                }
			});
 
           // Long press sends EVENT_SET_ZERO, while a short tap sends EVENT_GO_ZERO through
           // onClick.
           B_ZERO.setOnLongClickListener(new View.OnLongClickListener()
            {
                
                @Override
                public boolean onLongClick(View view)
                {
                    param=EVENT_SET_ZERO;
                    (new SendCommand()).start();
                    return true;
                }
			});
           
			mVectorView.setOnLongClickListener(new View.OnLongClickListener()
            {
                
                @Override
                public boolean onLongClick(View view)
                {
                    param=EVENT_NEXT_TYPERETURN;
                    (new SendCommand()).start();
                    return true;
                }
			});

			B_PLAY.setOnLongClickListener(new View.OnLongClickListener()
            {
                
                @Override
                public boolean onLongClick(View view)
                {
   					 RESTORE_WORK();
                    return true;
                }
			});

            // GL_CHIP_POWER is flipped here before the send, so the labels change at once; the
            // next info reply overwrites it with the board's value.
            B_POWER.setOnLongClickListener(new View.OnLongClickListener()
            {
                
                @Override
                public boolean onLongClick(View view)
                {
                     if (GL_CHIP_POWER)
                     	param=EVENT_POWER_RUN_OFF;
                     else
                     	param=EVENT_POWER_RUN_ON;
                     
                     GL_CHIP_POWER=!GL_CHIP_POWER;
                     
                    (new SendCommand()).start();
                    return true;
                }
			});

           // The four arrow long-presses send the sensor commands for their direction, only to
           // boards at version 10 or above.
           B_UP.setOnLongClickListener(new View.OnLongClickListener()
            {
                
                @Override
                public boolean onLongClick(View view)
                {
					if (GL_CHIP_VERSION<10) return true;
					
                    param=EVENT_SET_SENSOR_Y_U;
                    (new SendCommand()).start();
                    return true;
                }
			});
		

          B_LEFT.setOnLongClickListener(new View.OnLongClickListener()
            {
                
                @Override
                public boolean onLongClick(View view)
                {
               		if (GL_CHIP_VERSION<10) return true;
                
                    param=EVENT_SET_SENSOR_X_L;
                    (new SendCommand()).start();
                    return true;
                }
			});
		
          B_DOWN.setOnLongClickListener(new View.OnLongClickListener()
            {
                
                @Override
                public boolean onLongClick(View view)
                {
                	if (GL_CHIP_VERSION<10) return true;
                
                    param=EVENT_SET_SENSOR_Y_D;
                    (new SendCommand()).start();
                    return true;
                }
			});
		
          B_RIGHT.setOnLongClickListener(new View.OnLongClickListener()
            {
                
                @Override
                public boolean onLongClick(View view)
                {
					if (GL_CHIP_VERSION<10) return true;
                
                    param=EVENT_SET_SENSOR_X_R;
                    (new SendCommand()).start();
                    return true;
                }
			});
		
			// Long press on the speed value opens the PIN-protected format and tools dialog.
			mViewSpeed.setOnLongClickListener(new View.OnLongClickListener()
            {
                
                @Override
                public boolean onLongClick(View view)
                {
					 RESET_CHIP();
                    return true;
                }
			});
		
			// Works only when connected, idle and powered: with the fire flag set it sends STOP,
			// otherwise PAUSA.
			mViewTemperature.setOnLongClickListener(new View.OnLongClickListener()
            {
                
                @Override
                public boolean onLongClick(View view)
                {
                    if (!connect || play_state || !power_state) return true;
               		
               		 if (GL_CHIP_FIRE) 
						param=EVENT_STOP;
					 else
						param=EVENT_PAUSA; 
							
					 (new SendCommand()).start();
                    return true;
                }
			});
		
           B_SEND.setOnLongClickListener(new View.OnLongClickListener()
            {
                
                @Override
                public boolean onLongClick(View view)
                {
                    // send only
                    send_run(false);
                    
                    return true;
                }
			});

			B_ROTATE.setOnLongClickListener(new View.OnLongClickListener()
            {
                
                @Override
                public boolean onLongClick(View view)
                {
                    // Blocks this thread until M_STEP_POINT is read, or get_param gives up. The
                    // value is then passed to the resize dialog as STEP_POINT.
                    get_param(QOOBOS.M_STEP_POINT);// шаг точки
                    // The target size and dot step are handed to the resize dialog as its x, y and
                    // s arguments.
                    Bundle bundle =new Bundle();
                    bundle.putInt("x",GL_WIDTH_NEW);
                    bundle.putInt("y",GL_HEIGHT_NEW);
                    bundle.putDouble("s",QoobOS.STEP_POINT);
                    resize.setArguments(bundle);
                    resize.show(getFragmentManager(), "resize");
                    
                    return true;
                }
				
			});  


			QoobOS=new QOOBOS();

            // Three start-up exchanges run as parallel threads: board info, status, and the dot
            // step. The first two take their code from param at construction, so setting param
            // twice in a row is enough.
            param=EVENT_GET_INFO2;
            (new SendCommand()).start();

			// запрашиваем состояние
			param=EVENT_TEM_GET;
            (new SendCommand()).start();

			// читаем шаг точки
          	SendCommand readStep = new SendCommand();
			readStep.SetCommand(EVENT_READ_PARAMETR, QOOBOS.M_STEP_POINT);
			readStep.start();

                    
            // First run right away, then every 250 ms.
            mTimer = new Timer();
            mMyTimerTask = new MyTimerTask();
            mTimer.schedule(mMyTimerTask, 0, 250);
            
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();
 
            // An image shared into the app replaces GL_FILE before readImage below loads it.
            if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
                handleSendImage(intent);
            }
                      

     		// If the file does not decode, readImage leaves the preview unchanged.
     		try {
				readImage(GL_FILE);
  			} catch (IOException e) {
  				e.printStackTrace();
  			}


      }

	/**
	 * A new image invalidates the old checksum, rotation and target size. Known URI path prefixes
	 * are rewritten to file paths: "/external_files/Pictures/a.jpg" becomes
	 * "storage/emulated/0/Pictures/a.jpg". The caller loads the file afterwards.
	 */
	void handleSendImage(Intent intent) {
    	Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    	if (imageUri != null) {
    		GL_FILE = imageUri.getPath();
    		GL_FULLCONTROLCODE = 0;
    		GL_CONTROLBYTE = 0;
   			GL_ROTATE = 0;
   			GL_WIDTH_NEW = 0;
    		GL_HEIGHT_NEW = 0;
    		
    				
    		if (GL_FILE.startsWith("file:///"))
    			GL_FILE=GL_FILE.substring(7);
    			else
    		if (GL_FILE.startsWith("/external_files/"))
    			GL_FILE="storage/emulated/0"+GL_FILE.substring(15);
    			else
    		if (GL_FILE.startsWith("/media/"))
    			GL_FILE="storage/emulated/0"+GL_FILE.substring(6);     			

    	}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // If there are no saved values then DEFAULT values will be applied
        E_IP.setText(mSettings.getString(APP_PREFERENCES_IP, "192.168.0.1"));
        E_PORT.setText(mSettings.getString(APP_PREFERENCES_PORT, "8888"));

		if (Layout_IP)
		{
            lIP.setVisibility(View.INVISIBLE);
            Layout_IP=false;
   		}
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(APP_PREFERENCES_IP, E_IP.getText().toString());
        editor.putString(APP_PREFERENCES_PORT, E_PORT.getText().toString());
        editor.putString(APP_PREFERENCES_FILE, GL_FILE);
        editor.putInt(APP_FULLCONTROLCODE, GL_FULLCONTROLCODE);
        editor.putInt(APP_CONTROLBYTE, GL_CONTROLBYTE);
        editor.putInt(APP_ROTATE, GL_ROTATE);
        editor.putInt(APP_WIDHT, GL_WIDTH_NEW);
        editor.putInt(APP_HEIGHT, GL_HEIGHT_NEW);

            
        editor.apply();

    }
	   
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    }    

	/**
	 * Dispatches on view identity. The rotate, image, logo/IP, send and tools views are handled
	 * directly; every other view only picks param, and a single SendCommand at the end sends it.
	 */
	public void onClick(View view)
	{
		if (view==B_ROTATE)
		{
				// меняем ширину и высоту местами
				GL_ROTATE = (byte) (GL_ROTATE==3?0:GL_ROTATE+1);
				int temp=GL_WIDTH_NEW;
				GL_WIDTH_NEW=GL_HEIGHT_NEW;
				GL_HEIGHT_NEW=temp;
				
                try {
					readImage(GL_FILE);

        		} catch (IOException e) {
  					e.printStackTrace();
  				}
  				// Cleared so the board's checksum no longer matches and PLAY offers to send the
  				// rotated image.
  				GL_CONTROLBYTE=0;
				GL_FULLCONTROLCODE=0;

				mul_screen=((double)GL_WIDTH_NEW)/GL_HEIGHT_NEW;
            	// Forces the cursor to be redrawn at the new overlay size.
            	old_GL_Y=-9999;
		} else
		if ((view==mImageView)||(view==mVectorView) ) // как бы не кнопка а поле
		{
				onScr(null);
        }
        else
        if ((view==B_LOGO)||(view==B_IP))
		{
        	// Toggles the address panel. The try keeps a missing focus view from stopping the
        	// keyboard hide and the toggle.
        	if (Layout_IP)
        	{
        		try {
    				((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				} catch (Exception e) {
			    e.printStackTrace();
				}
   		        lIP.setVisibility(View.INVISIBLE);
                Layout_IP=false;
			    
				// Closing the panel retries the info request, using an address that may just have
				// changed.
				param=EVENT_GET_INFO2;
           		(new SendCommand()).start();
           	} else
        	{
                lIP.setVisibility(View.VISIBLE);
                Layout_IP=true;
  			
 			}
        }
        else
        if (view==B_SEND)
        {
        	// Simulates the job and then uploads it.
        	send_run(true);       
        } else
  		if (view==B_TOOLS)
  		{
  			cancelClicked();
      	} else 
        {
				// Step buttons also record GL_STEP so the timer can highlight them; the arrow,
				// zero, temperature, load and speed buttons only choose the code.
				if (view == B_S_MIN) 
        		{
                	param=EVENT_GO_MIN;
                	GL_STEP=0;
            	} else if (view == B_S_05) 
            	{
                	param=EVENT_GO_05;
                	GL_STEP=1;
            	} else if (view == B_S_10) 
            	{
                	param=EVENT_GO_10;
                	GL_STEP=2;
            	} else if (view == B_S_100) 
            	{
                	param=EVENT_GO_100;
                	GL_STEP=3;
            	} else if (view == B_ZERO) 
            	{
        			param=EVENT_GO_ZERO;
            	} else if (view == B_UP) 
            	{
        			param=EVENT_Y_ADD;
            	} else if (view == B_DOWN) 
            	{
        			param=EVENT_Y_DEC;
            	} else if (view == B_LEFT) 
            	{
        			param=EVENT_X_DEC;
            	} else if (view == B_RIGHT) 
            	{
        			param=EVENT_X_ADD;
            	} else if (view == B_T_ADD) 
            	{
        			param=EVENT_TEM_ADD;
            	} else if (view == B_T_DEC) 
            	{
        			param=EVENT_TEM_DEC;
            	} else if (view == B_LOAD) 
            	{
        			param=EVENT_TEM_GET;
            	} else if (view == B_S_ADD) 
            	{
        			param=EVENT_MUL_ADD;
            	} else if (view == B_S_DEC) 
            	{
        			param=EVENT_MUL_DEC;
            	}



				else if (view == B_POWER) 
            	{
                	// on -> off / off ->on
                	if (power_state)
                     		param=EVENT_END_AP; else param=EVENT_START_AP;
            	}
				else
        		if (view == B_PLAY) 
        		{
                	// Connected and playing: stop. Connected and idle: run straight away when the
                	// checksums match, otherwise ask whether to send or run. Not connected: only
                	// request status, which also probes the link.
                	if (connect) {
                   		// прервать
                    	if (play_state) {
                            play_state=false;
                          	param = EVENT_STOP;                          		
                     		run_start=false;
                    	} else {
                        	// поскольку контрольные суммы совпали, то предлагаем начать работу с того же места
                       		if (GL_CONTROLBYTE == GL_CHIP_CONTROLBYTE) {
                            	play_state=true;
                            	// START_SD has already started its own thread with its own code,
                            	// so changing param afterwards affects only the SendCommand at the
                            	// end of onClick.
                            	START_SD();
          						param=EVENT_TEM_GET;
                       		} else 
							{
								// предложение отправить файл или запустить
								SendOrRunDialog("FILE", "Send file?", "Send", "Run");
								play_state=true;
          						param=EVENT_TEM_GET;
							}
                    	}
              	   } else
					{
          				param=EVENT_TEM_GET;
          			}
                              
            }
        	
        	(new SendCommand()).start();

		}             
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// Gallery result: store the chosen path and reset the image state. Tools result: copy the
    	// settings into QoobOS and write them to the board.
    	super.onActivityResult(requestCode, resultCode, intent);  
    	if (requestCode==GALLERY_REQUEST)
    	{
    		if (resultCode == RESULT_OK) {  
        		Uri selectedImage = intent.getData();
    			SharedPreferences.Editor editor = mSettings.edit();

    			GL_FILE = getImageFilePath(selectedImage);
              	editor.putString(APP_PREFERENCES_FILE,GL_FILE);
     			editor.apply();
            	
            	try {
					// A new image starts with no checksum, no rotation and its own size as the
					// target.
					GL_FULLCONTROLCODE=0;
					GL_CONTROLBYTE=0;
    				GL_ROTATE = 0;
    				GL_WIDTH_NEW = 0;
    				GL_HEIGHT_NEW = 0;
					readImage(GL_FILE);
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
            	
    		}
    	} else
    	if (requestCode==TOOLS_REQUEST)
    	{
			// The extra keys match the ones RESET_CHIP puts into the Tools intent. set_all_param
			// writes all 19 settings on this UI thread and only then sends EVENT_RESET, which gets
			// just an acknowledgement.
			if (resultCode == RESULT_OK) 
            {
  				QoobOS.STEP_POINT=intent.getDoubleExtra("step",0);
            	QoobOS.TYPE=intent.getByteExtra("type",(byte)0); 
				QoobOS.CLEARNING=intent.getIntExtra("cleaning",0); 
				QoobOS.WIFI=intent.getByteExtra("wifi",(byte)0); 
							
				QoobOS.X.mm=intent.getFloatExtra("xmm",0); 
				QoobOS.X.invert=intent.getByteExtra("xinvert",(byte)0);
				QoobOS.X.v_start=intent.getIntExtra("xstart",0); 
				QoobOS.X.v_forsage=intent.getIntExtra("xforsage",0); 
				QoobOS.X.v_time=intent.getIntExtra("xtime",0); 
							
				QoobOS.Y.mm=intent.getFloatExtra("ymm",0); 
				QoobOS.Y.invert=intent.getByteExtra("yinvert",(byte)0);
				QoobOS.Y.v_start=intent.getIntExtra("ystart",0);
				QoobOS.Y.v_forsage=intent.getIntExtra("yforsage",0); 
				QoobOS.Y.v_time=intent.getIntExtra("ytime",0); 
							
				QoobOS.POINT=intent.getStringExtra("point"); 
			
				QoobOS.IP=intent.getStringExtra("ip"); 
				QoobOS.PASSWORD=intent.getStringExtra("password"); 
				QoobOS.PORT=intent.getIntExtra("port",0); 
										
            	QoobOS.begin();
            	
            			
            	if (set_all_param()) 
            	{
            	    Toast.makeText(context, "SAVE PARAM" , Toast.LENGTH_LONG).show();
            	    SendCommand cmd = new SendCommand();
					cmd.SetCommand(EVENT_RESET, 0);
					cmd.start();
            	    
            	} else
            	{
            		Toast.makeText(context, "No connect" , Toast.LENGTH_LONG).show();
            	}
 			}
    	}			
    }
    
    /**
     * Decodes a reduced copy of the file, applies rotation and scale, and shows it. It also sets
     * GL_WIDTH/GL_HEIGHT and fills in a missing target size, which the simulation and the upload
     * use later.
     */
    private void   readImage(String image
    							) throws IOException {
        
        // The sampling target comes from a dimension resource, in device pixels.
        int mRequiredSize=getResources().getDimensionPixelSize(R.dimen.image_size);

    	Bitmap bitmap = decodeSampledBitmapFromFile(
                new File(image).getAbsolutePath() , mRequiredSize,
        			    			mRequiredSize
    			);
    	
    	if(bitmap != null){
    		mClickMe.setText("");
        
        Log.e("лог", String.format("Required size = %s, bitmap size = %sx%s, byteCount = %s",
                mRequiredSize, bitmap.getWidth(), bitmap.getHeight(), bitmap.getByteCount()));

    		// decodeSampledBitmapFromFile has just reset these to the raw file size, so this
    		// swap happens exactly once per call.
    		if (GL_ROTATE==1 || GL_ROTATE==3)
    		{
    			int temp = GL_WIDTH;
    			GL_WIDTH = GL_HEIGHT;
    			GL_HEIGHT=temp;
    		}
    		
    		// A 0 x 0 target means a fresh image, which takes over the rotated source size.
    		if (GL_WIDTH_NEW == 0 &&
	    		GL_HEIGHT_NEW== 0)
   	    	{
   	    		GL_WIDTH_NEW = GL_WIDTH;
   	    		GL_HEIGHT_NEW = GL_HEIGHT;
   	    	}
    		
			// The scale is new size over raw size, applied to the sampled bitmap, so the preview
			// keeps the target's aspect ratio: raw 4000x3000 sampled by 4 to 1000x750 with a
			// 2000x1500 target ends at 500x375.
			Matrix matrix = new Matrix(); 
    		matrix.postRotate((GL_ROTATE==1?90:(GL_ROTATE==2?180:(GL_ROTATE==3?270:0))));
    		matrix.postScale(((float) GL_WIDTH_NEW) / GL_WIDTH, ((float) GL_HEIGHT_NEW) / GL_HEIGHT);
 	 		
 	 		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),matrix, true);
    		
    		mImageView.setImageBitmap(bitmap);

    		// Width-to-height ratio of the target, updated here and in the rotate branch of
    		// onClick.
    		mul_screen=((double)GL_WIDTH_NEW)/GL_HEIGHT_NEW;
			old_GL_Y=-9999;
		}
    }
    
    /**
     * Two-pass decode: the first pass reads only the bounds and records the raw size in
     * GL_WIDTH/GL_HEIGHT, which undoes any earlier swap. The second pass decodes with the
     * power-of-two sample size in RGB_565, at 2 bytes per pixel instead of the 4 of ARGB_8888.
     */
    public Bitmap decodeSampledBitmapFromFile(
    								String filename, int reqWidth, int reqHeight) {

    	    // First decode with inJustDecodeBounds=true to check dimensions
    	    final BitmapFactory.Options options = new BitmapFactory.Options();
    	    options.inJustDecodeBounds = true;
    	    BitmapFactory.decodeFile(filename, options);
    	    
    	    GL_HEIGHT = options.outHeight;
    	    GL_WIDTH = options.outWidth;
    	    
    	    // Calculate inSampleSize
    	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

    	    // Decode bitmap with inSampleSize set
    	    options.inJustDecodeBounds = false;
    	    options.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFile(filename, options);
    	}    
    	
    	/**
    	 * Finds the power-of-two divisor on sides swapped for a 90 or 270 degree rotation. A
    	 * 4000x3000 image with a request of 500 tries 1500/1 and 2000/1, then 750 and 1000, stops
    	 * at 375, and returns 4.
    	 */
    	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    		    // Raw height and width of image (с учетом поворота)
    		    final int height = (GL_ROTATE==1||GL_ROTATE==3)?options.outWidth:options.outHeight;
    		    final int width = (GL_ROTATE==1||GL_ROTATE==3)?options.outHeight:options.outWidth;
    		    int inSampleSize = 1;
    		
    		    if (height > reqHeight || width > reqWidth) {
    		
    		        final int halfHeight = height / 2;
    		        final int halfWidth = width / 2;
    		
    		        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
    		        // height and width larger than the requested height and width.
    		        while ((halfHeight / inSampleSize) > reqHeight
    		                && (halfWidth / inSampleSize) > reqWidth) {
    		            inSampleSize *= 2;
    		        }
    		    }
    		
    		    return inSampleSize;
    		}
    	
    	/**
    	 * Looks up the file path in the MediaStore DATA column. It returns null when the resolver
    	 * gives no cursor; getColumnIndexOrThrow throws when the column is missing.
    	 */
    	public String getImageFilePath(Uri uri) {
    		
    	    String[] filePathColumn = {MediaStore.Images.Media.DATA};
    	    Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
    	    if (cursor == null) return null;
    	    int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
    	    cursor.moveToFirst();
    	    String imagePath = cursor.getString(columnIndex);
    	    cursor.close();
    	    return imagePath;
    	}    

		/**
		 * Send/run choice: the negative button clears play_state and progress and starts
		 * send_run(true), the positive button starts the job through START_SD, and cancelling does
		 * nothing.
		 */
		public void SendOrRunDialog(String title,String message,String negativeButton,String neutralButton)
		{
       // отправка или запуск
       		AlertDialog.Builder ad = new AlertDialog.Builder(context);
            ad.setTitle(title);  // заголовок
        	ad.setMessage(message); // сообщение
				
            ad.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int arg1) {
                	play_state = false;
                	GL_PERCENT=0;
                	send_run(true);
				}
       		});
           	ad.setPositiveButton(neutralButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
               		START_SD();
                }
        	});

    		ad.setCancelable(true);
    		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
       			public void onCancel(DialogInterface dialog) {
       			}
    		});
    		ad.show();
		}
		
		/**
		 * PIN-protected dialog offering FORMAT CHIP, CANCEL and TOOLS. FORMAT and TOOLS act only
		 * when the typed PIN equals the day-dependent value, and CANCEL refreshes the board info.
		 */
		public void RESET_CHIP()
		{
			 // пин зависит от текущей даты
			 Calendar c = Calendar.getInstance();
			 // Calendar.MONTH counts from 0, and the result is at least 1 + 0 + 778 = 779.
			 final int pin=c.get(Calendar.DAY_OF_MONTH)+c.get(Calendar.MONTH)+778;

			 // FORMAT CHIP / CANCEL / TOOLS

			 AlertDialog.Builder ad = new AlertDialog.Builder(context);
        	 LayoutInflater inflater = getLayoutInflater();
			 View dialogLayout = inflater.inflate(R.layout.pin, null);
			 ad.setView(dialogLayout);
        	 final EditText etPin = dialogLayout.findViewById(R.id.etRestore);
      			
			 ad.setTitle("TOOLS");  // заголовок

			 
			 ad.setPositiveButton("FORMAT CHIP", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					if (connect)
                    {
					    int p1=0;
						// An empty field counts as 0, which can never equal a PIN of 779 or more.
						if (etPin.getText().toString().length()>0) p1 = Integer.parseInt(etPin.getText().toString());    									
                    		                     								
						if (p1 == pin)                                     
						{
							// The format command and the following info request run as separate
							// threads, one after the other in start order but without waiting for
							// each other.
							param=EVENT_FORMAT_NOPRINT;
              				(new SendCommand()).start();
                    		
                    		Toast.makeText(context, "FORMAT CHIP" , Toast.LENGTH_LONG).show();

							param=EVENT_GET_INFO2;
                    		(new SendCommand()).start();
						}		
                    } else
                    {
                        Toast.makeText(context, "No connect" , Toast.LENGTH_LONG).show();
                    }
				}
			});
        		
			 ad.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					param=EVENT_GET_INFO2;
                    (new SendCommand()).start();
				}
			 });
        		
			 ad.setNeutralButton("TOOLS", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
                    
					int p1=0;
					if (etPin.getText().toString().length()>0) p1 = Integer.parseInt(etPin.getText().toString());    									
                                           								
					if (p1 == pin)                                     
					{

						// get_all_param runs up to 19 blocking reads on this UI thread before the
						// Tools screen can open.
						if (get_all_param()) 
            			{
                    			// Every setting read from the board goes to Tools as an extra;
                    			// onActivityResult reads the edited values back under the same
                    			// keys.
                    			Intent tools = new Intent(MainActivity.this, Tools.class);
                    			
                    			tools.putExtra("step",QoobOS.STEP_POINT);

                    			tools.putExtra("type",QoobOS.TYPE);
								tools.putExtra("cleaning",QoobOS.CLEARNING);

								tools.putExtra("wifi",QoobOS.WIFI);

								tools.putExtra("xmm",QoobOS.X.mm);

								tools.putExtra("xinvert",QoobOS.X.invert);
                    			tools.putExtra("xstart",QoobOS.X.v_start);

                    			tools.putExtra("xforsage",QoobOS.X.v_forsage);
								tools.putExtra("xtime",QoobOS.X.v_time);

								tools.putExtra("ymm",QoobOS.Y.mm);
                    			tools.putExtra("yinvert",QoobOS.Y.invert);

								tools.putExtra("ystart",QoobOS.Y.v_start);
								tools.putExtra("yforsage",QoobOS.Y.v_forsage);

                    			tools.putExtra("ytime",QoobOS.Y.v_time);

                    			tools.putExtra("point",QoobOS.POINT);
								tools.putExtra("password",QoobOS.PASSWORD);
								tools.putExtra("ip",QoobOS.IP);
							
								tools.putExtra("port",QoobOS.PORT);

                    			
                    			startActivityForResult(tools,TOOLS_REQUEST);	
                    		} else
                    		{
                    		    Toast.makeText(context, "No connect" , Toast.LENGTH_LONG).show();
                    		}
                    }
				}        		
			 });

        	  	
			  ad.setCancelable(true);
			  ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
				}
			  });
    		  ad.show();

		}

		/**
		 * Lets the user edit the step number the board will resume from. The value is stored as
		 * M_RUN_STEP.
		 */
		public void RESTORE_WORK()
	//восстановление работы с заданного шага
		{
				// Blocks this thread until M_RUN_STEP arrives, or get_param gives up, so the
				// field shows the chip's current value.
				get_param(QOOBOS.M_RUN_STEP);

				AlertDialog.Builder ad = new AlertDialog.Builder(context);
        		LayoutInflater inflater = getLayoutInflater();
				View dialogLayout = inflater.inflate(R.layout.restore, null);
				ad.setView(dialogLayout);
        		final EditText etRestore = dialogLayout
                						.findViewById(R.id.etRestore);
      			
        		// текущее значение, полученное из платы
           		etRestore.setText(String.format(Locale.US, "%d", QoobOS.RUN_STEP));
        		ad.setTitle("RESTORE");  // заголовок
				
        		ad.setPositiveButton("GO", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					if (connect)
                    {
                    	if (etRestore.getText().toString().length()>0)                                     
                    		{
                    		
                    		// The typed step is written synchronously as M_RUN_STEP, then
                    		// EVENT_RESTORE is sent. An empty field closes the dialog without
                    		// sending anything.
                    		QoobOS.RUN_STEP = Integer.parseInt(etRestore.getText().toString());    									
                    		                     								
						    set_param(QOOBOS.M_RUN_STEP);
							param=EVENT_RESTORE;
						    (new SendCommand()).start();
							} else
							return; //без обновления
                    } else
                    {
                        Toast.makeText(context, "No connect" , Toast.LENGTH_LONG).show();
                    }
				}
        		});
        		
        		// Cancel refreshes the board info.
        		ad.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					param=EVENT_GET_INFO2;
                    (new SendCommand()).start();
				}
        		});


				
        		ad.setCancelable(true);
        		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
           			public void onCancel(DialogInterface dialog) {
           			}
        		});
        		ad.show();
		
		}

        /**
         * Draws a transparent overlay at the target size with red lines at the current position.
         * Because width equals GL_WIDTH_NEW, the X pixel is GL_X/0.35, so 35 gives 100; the Y line
         * sits at -GL_Y/0.35, so -7 gives 20. A 0 x 0 target makes createBitmap throw, and the
         * catch absorbs that.
         */
        public void setCursor()
   	    {
   			// рисуем курсор поверх изображения
   			try{
     
				int height = GL_HEIGHT_NEW;
				int width = GL_WIDTH_NEW;
   			   			
    	    	Bitmap  imageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas cv = new Canvas(imageBitmap);	      
    	  	    Paint p = new Paint();
				p.setColor(Color.RED);
			    // Targets wider than 300 px get a thicker line, so the cursor stays visible once
			    // the overlay is scaled down.
			    if (GL_WIDTH_NEW>300) 
					p.setStrokeWidth(7);
				else
					p.setStrokeWidth(2);

               	cv.drawColor(Color.parseColor("#00E9F3FF")); // прозрачный фон

               	// The horizontal line is drawn always; the vertical one only when idle.
               	if (!play_state) // вертикаль только когда не печатаем
               	{
               		cv.drawLine((int)((GL_X/(0.35*GL_WIDTH_NEW))*width),0,(int)((GL_X/(0.35*GL_WIDTH_NEW))*width),height,p);// вертикаль (лево право)
  				}
               	cv.drawLine(0,(int)((-GL_Y/(0.35*GL_HEIGHT_NEW))*height),width,(int)((-GL_Y/(0.35*GL_HEIGHT_NEW))*height),p); // горизонталь (верх вниз)
               	mVectorView.setImageBitmap(imageBitmap);
	
         		}catch(Exception e)
    	        {
            	// при ошибке
            	e.printStackTrace();	
        	    }
		}
		 
		/**
		 * Runs off the UI thread. It reads 12 motion and dot settings, simulates the whole job
		 * through QoobOS.line to get QoobOS.TimeTotal, and then either uploads (flag_run true) or
		 * only stores the estimate. It returns with a toast when not connected.
		 */
		public void send_run(final boolean flag_run)
		{
			if (connect)
			{
				(new Thread(new Runnable() {
              	@Override
              	public void run() {
                  	// Set first, so the timer switches to the progress view while the reads run.
                  	CurrentMode=MODE_SEND;
                  	// задержки по уровням серого (шаг 16)
                  	double [] reback_meandr= {330,350,550,650,800,950,1100,1250,1400,1550,1700,1850,2100,2570,3200,3900,4687};    
                  	
                  	GL_PERCENT=0;
                  
			        GL_TIMER=0;

			        // читаем параметры из чипа
                	boolean result=get_param(QOOBOS.Q_X_invert);
                	
                	GL_PERCENT+=8;

                  	if (result) result=get_param(QOOBOS.Q_X_mm);

					GL_PERCENT+=8;

    				if (result) result=get_param(QOOBOS.Q_X_v_forsage);

					GL_PERCENT+=8;

    				if (result) result=get_param(QOOBOS.Q_X_v_start);

					GL_PERCENT+=8;

    				if (result) result=get_param(QOOBOS.Q_X_v_time);

					GL_PERCENT+=8;

    				if (result) result=get_param(QOOBOS.Q_Y_invert);

					GL_PERCENT+=8;

    				if (result) result=get_param(QOOBOS.Q_Y_mm);

					GL_PERCENT+=8;

    				if (result) result=get_param(QOOBOS.Q_Y_v_forsage);

					GL_PERCENT+=8;

    				if (result) result=get_param(QOOBOS.Q_Y_v_start);

					GL_PERCENT+=8;

    				if (result) result=get_param(QOOBOS.Q_Y_v_time);
					
					GL_PERCENT+=8;                  	                  	
                  	if (result) result=get_param(QOOBOS.M_CLEARNING);
					
					GL_PERCENT+=8;                  	                  	
                  	if (result) result=get_param(QOOBOS.M_STEP_POINT);
					
					GL_PERCENT+=8;                  	                  	
              		
              		// расчет времени работы по изображению
                  	if (result)
                    {	
						// The simulation uses the speed multiplier from the latest status reply.
						QoobOS.SPEED_MUL=GL_SPEED_MUL;

						QoobOS.begin();

						GL_TIMER=0;
						BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                       
               	 		Bitmap bitmap = BitmapFactory.decodeFile(GL_FILE,opt);
               	 		
               	 		// The per-pixel calls, whose last argument is 1, are bracketed by calls
               	 		// with 0 before the image and 2 at its end, each with a fixed value of
               	 		// 100000.
               	 		QoobOS.line(0,0,0,0,100000,0);
                        Matrix matrix = new Matrix(); 
            	
                        matrix.postRotate((GL_ROTATE==1?90:(GL_ROTATE==2?180:(GL_ROTATE==3?270:0))));
                        matrix.postScale(((float) GL_WIDTH_NEW) / GL_WIDTH, ((float) GL_HEIGHT_NEW) / GL_HEIGHT);
                        
            	 		// Same rotate-then-scale as readImage and the upload, so all three agree
            	 		// on the output size.
            	 		// A file that does not decode leaves bitmap null and skips the simulation.
            	 		if (bitmap!=null) bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),matrix, true);
            	 		
            	 		if (bitmap!=null)
            	 		{
               			   int height = bitmap.getHeight();// GL_HEIGHT_NEW
	    		           int width = bitmap.getWidth();//GL_WIDTH_NEW
	    		           int value=0;
	    		           int R=0;
	    		           int g=0;
	    		           int b=0;
	    		           double v=0;

   				    QoobOS.line(0,0,0,0,100000,1);
   	 	      	  			for(int y=0; y<height; y++)
   	 	      	  			{
   	 	      	  				for(int x=0; x<width; x++)
   	 	      	  				{	// достаем значение
										 value=bitmap.getPixel(x,y);
										 R = Color.red(value);
										 g = Color.green(value);
                   	 	      	  		 b = Color.blue(value);

                   	 	      	  		 // переводим в серое
                   	 	      	  		  value=(int)(0.299*R+0.587*g+0.114*b);
							
                   	 	      	  		 // задержка - интерполяция по таблице
                   	 	      	  		 v=reback_meandr[value/16]+(reback_meandr[value/16+1]-reback_meandr[value/16])*(((double)value)/16-Math.floor(((double)value)/16));
   
                   	 	      	  		  // Coordinates are pixel indexes times STEP_POINT, the
                   	 	      	  		  // same scale the size label uses.
                   	 	      	  		  QoobOS.line(x*QoobOS.STEP_POINT,y*QoobOS.STEP_POINT,0,0,v,1);
   	 	      	  				}
							
  	                   	 	    // возврат в начало строки и очистка
  	                   	 	    QoobOS.line(-2,y*QoobOS.STEP_POINT,0,0,100000,1);
  	                   	 	    for (int j=0;j<QoobOS.CLEARNING;j++)
	   	 	      	  			{
									QoobOS.line(-2,y*QoobOS.STEP_POINT,0,0,100000,1);
  	                   	 	      	QoobOS.line(0,y*QoobOS.STEP_POINT,0,0,100000,1);
   	 	      	  				}
 	           	 	      	  	// Progress here is the fraction of rows simulated.
 	           	 	      	  	GL_PERCENT=((double)y)/height*100.0;

   	 	      	  			}
   	 	      	  			QoobOS.line(0,height*QoobOS.STEP_POINT,0,0,100000,1);
   	 	      	  			QoobOS.line(0,0,0,0,100000,2);
   	 	      	  		}

                  		GL_PERCENT=0;
					
						GL_TIMER=0;
						// The upload thread leaves MODE_SEND when it finishes or fails.
						if (flag_run){ 
							param=EVENT_LOAD_BMP_FILE;
            				(new SendCommand()).start();
            			} else 
            			{
               				// Without an upload the estimate goes straight to GL_TOTAL_TIME, using
               				// the same scaling as the upload trailer.
               				GL_TOTAL_TIME=(int)((QoobOS.TimeTotal*2)/100);	
               				CurrentMode=MODE_STOP;
            			}
            	
            		}
              		else
              		{
                     	// дальше не пойдем
                  		CurrentMode=MODE_STOP;
                	}   
              	}
          	})).start();
			} else
			{	// сообщение тост
			    Toast.makeText(context, "No connect" , Toast.LENGTH_LONG).show();
			}
		}


    	/////// конфигуратор
    

    	boolean get_all_param()
    	{
			boolean result=false;

            if (connect)
            { 
            	result=get_param(QOOBOS.Q_X_invert);
				GL_PERCENT+=5;
				
        	    if (result) result=get_param(QOOBOS.Q_X_mm);

				GL_PERCENT+=5;

            	if (result) result=get_param(QOOBOS.Q_X_v_forsage);

				GL_PERCENT+=5;            

            	if (result) result=get_param(QOOBOS.Q_X_v_start);

				GL_PERCENT+=5;

            	if (result) result=get_param(QOOBOS.Q_X_v_time);

				GL_PERCENT+=5;

            	if (result) result=get_param(QOOBOS.Q_Y_invert);

				GL_PERCENT+=5;
            
            	if (result) result=get_param(QOOBOS.Q_Y_mm);

				GL_PERCENT+=5;

            	if (result) result=get_param(QOOBOS.Q_Y_v_forsage);

				GL_PERCENT+=5;
            
            	if (result) result=get_param(QOOBOS.Q_Y_v_start);

				GL_PERCENT+=5;
            
            	if (result) result=get_param(QOOBOS.Q_Y_v_time);

				GL_PERCENT+=5;
            
            	if (result) result=get_param(QOOBOS.M_CLEARNING);

				GL_PERCENT+=5;
            
            	if (result) result=get_param(QOOBOS.M_STEP_POINT);

				GL_PERCENT+=5;
            
            	if (result) result=get_param(QOOBOS.M_SPEED_MUL);

				GL_PERCENT+=5;
            
            	if (result) result=get_param(QOOBOS.M_TYPE);
				GL_PERCENT+=5;
						
            	if (result) result=get_param(QOOBOS.M_WIFI_TYPE);
				GL_PERCENT+=5;
						
            	if (result) result=get_param(QOOBOS.M_POINT_NAME);
				GL_PERCENT+=5;
						
            	if (result) result=get_param(QOOBOS.M_PASSWORD);
				GL_PERCENT+=5;
						
            	if (result) result=get_param(QOOBOS.M_IP);
				GL_PERCENT+=5;
						
            	if (result) result=get_param(QOOBOS.M_PORT);

				GL_PERCENT+=5;
            
            	QoobOS.SPEED_MUL=GL_SPEED_MUL;

            	QoobOS.begin();
            	
			} else
		    {
		    	Toast.makeText(context, "No connect" , Toast.LENGTH_LONG).show();
       		 
		    }
			return result;
   
    	}
    
    	/**
    	 * Longest wait of get_param and set_param for the board, in ms.
    	 */
    	static final long PARAM_WAIT_MS=3000;

    	/**
    	 * Reads one parameter and waits for it. Without a link it returns false with nothing sent.
    	 * Only flag_end 1 within the deadline counts, so a reply at 3.2 s or a failed exchange
    	 * both return false.
    	 */
    	boolean get_param(int parameter)
    	// читает параметр из чипа и ждет ответа
    	{
    		boolean result=false;
         
            if (connect)
            { 
           		SendCommand cmd = new SendCommand();
				cmd.SetCommand(EVENT_READ_PARAMETR, parameter);
				cmd.start();

				// Polls every 50 ms for at most PARAM_WAIT_MS, so a board that does not answer
				// cannot freeze the screen; an answer after that counts as a failure.
				long deadline=System.currentTimeMillis()+PARAM_WAIT_MS;
				while (cmd.flag_end==0 && System.currentTimeMillis()<deadline)// ждем
				{
					try {
  					 	TimeUnit.MILLISECONDS.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}			   
		  		}
				if (cmd.flag_end==1) result=true;
							 			
			}  
			return result;		 
      	}     	
        
    	/**
    	 * Mirror of get_all_param: 19 writes in the same order, each stopping the chain on
    	 * failure. Afterwards the speed multiplier in QoobOS is copied back to GL_SPEED_MUL.
    	 */
    	boolean set_all_param()
    	{
			boolean result=false;

            if (connect)
            { 
            	result=set_param(QOOBOS.Q_X_invert);
				GL_PERCENT+=5;
				
        	    if (result) result=set_param(QOOBOS.Q_X_mm);

				GL_PERCENT+=5;

            	if (result) result=set_param(QOOBOS.Q_X_v_forsage);

				GL_PERCENT+=5;            

            	if (result) result=set_param(QOOBOS.Q_X_v_start);

				GL_PERCENT+=5;

            	if (result) result=set_param(QOOBOS.Q_X_v_time);

				GL_PERCENT+=5;

            	if (result) result=set_param(QOOBOS.Q_Y_invert);

				GL_PERCENT+=5;
            
            	if (result) result=set_param(QOOBOS.Q_Y_mm);

				GL_PERCENT+=5;

            	if (result) result=set_param(QOOBOS.Q_Y_v_forsage);

				GL_PERCENT+=5;
            
            	if (result) result=set_param(QOOBOS.Q_Y_v_start);

				GL_PERCENT+=5;
            
            	if (result) result=set_param(QOOBOS.Q_Y_v_time);

				GL_PERCENT+=5;
            
            	if (result) result=set_param(QOOBOS.M_CLEARNING);

				GL_PERCENT+=5;
            
            	if (result) result=set_param(QOOBOS.M_STEP_POINT);

				GL_PERCENT+=5;
            
            	if (result) result=set_param(QOOBOS.M_SPEED_MUL);

				GL_PERCENT+=5;
            
            	if (result) result=set_param(QOOBOS.M_TYPE);
				GL_PERCENT+=5;
						
            	if (result) result=set_param(QOOBOS.M_WIFI_TYPE);
				GL_PERCENT+=5;
						
            	if (result) result=set_param(QOOBOS.M_POINT_NAME);
				GL_PERCENT+=5;
						
            	if (result) result=set_param(QOOBOS.M_PASSWORD);
				GL_PERCENT+=5;
						
            	if (result) result=set_param(QOOBOS.M_IP);
				GL_PERCENT+=5;
						
            	if (result) result=set_param(QOOBOS.M_PORT);

				GL_PERCENT+=5;
            
            	GL_SPEED_MUL=(float)QoobOS.SPEED_MUL;

            	QoobOS.begin();
            	
			} else
		    {
		    	Toast.makeText(context, "No connect" , Toast.LENGTH_LONG).show();
       		 
		    }
			return result;
   
    	}
    
    	/**
    	 * Same polling as get_param, plus a 100 ms pause after every outcome. A board that never
    	 * answers costs about 3.1 s per parameter, which comes to about a minute for
    	 * set_all_param.
    	 */
    	boolean set_param(int parameter)
    	// записывает параметр в чип и ждет подтверждения
    	{
    		boolean result=false;
         
            if (connect)
            { 
           		SendCommand cmd = new SendCommand();
				cmd.SetCommand(EVENT_SAVE_PARAMETR, parameter);
				cmd.start();

				long deadline=System.currentTimeMillis()+PARAM_WAIT_MS;
				while (cmd.flag_end==0 && System.currentTimeMillis()<deadline)// ждем
				{
					try {
  					 	TimeUnit.MILLISECONDS.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}			   
		  		}
				try {
			 		TimeUnit.MILLISECONDS.sleep(100);// пауза после записи
				} catch (InterruptedException e) {
					e.printStackTrace();
				}			   
  				if (cmd.flag_end==1) result=true;
							 			
			}  
			return result;		 
      	}     	 
     	
	 
        /**
         * Rereads the image at the current target size and clears the checksum. When step_changed
         * is true, step becomes STEP_POINT and is written as M_STEP_POINT.
         */
        public void okClicked(boolean step_changed,double step) 
   		{
   			// перечитываем изображение и при необходимости сохраняем шаг точки
   			try {
   	  			// The checksum is cleared because the target size may have changed, so the next
   	  			// PLAY offers to send again.
   	  			GL_FULLCONTROLCODE=0;
				GL_CONTROLBYTE=0;
				
				readImage(GL_FILE);
   	  			
   	  			if (step_changed)
   	  			{
   	  				QoobOS.STEP_POINT=step;
   	  			
   	  			    // The new step is saved in the background; okClicked does not wait for the
   	  			    // acknowledgement.
   	  			    SendCommand cmd = new SendCommand();
   		   			cmd.SetCommand(EVENT_SAVE_PARAMETR, QOOBOS.M_STEP_POINT);
            		cmd.start();
            					
   	  			}
					
   			} catch (IOException e) {
   				e.printStackTrace();
       		}
    	}

    	/**
    	 * Called by the tools view in onClick; nothing is sent.
    	 */
    	public void cancelClicked() 
   		{
		    	// никуда не отправляем нечего, local
   		}

   		/**
   		 * Notification channels exist only from Android 8 on, so older versions return at once.
   		 * Registering the same "default" id again does not create a second channel.
   		 */
   		public void initChannels(Context context) {
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {	return; }	

        	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
       		NotificationChannel channel = new NotificationChannel("default", "NordaRex", NotificationManager.IMPORTANCE_DEFAULT);
        	channel.setDescription("Channel description");
        	notificationManager.createNotificationChannel(channel);
		}

		/**
		 * Maps QoobOS.TOOL to a label from the string resources; any value not listed gets the
		 * nichrome label.
		 */
		public String GET_TYPE_WORK() 
		{		
			switch(QoobOS.TOOL)
			{		
			case QOOBOS.TOOL_LN:
				return getString(R.string.type_laser_nihrom);            		
				
			case QOOBOS.TOOL_L:
				return getString(R.string.type_laser);            		
									
			case QOOBOS.TOOL_LS:
				return getString(R.string.type_laser_dtarf);            		
									
			case QOOBOS.TOOL_D:
				return getString(R.string.type_dyatel);            		
									
			case QOOBOS.TOOL_DS:
				return getString(R.string.type_dyatel_draft);            		
									
			default:
				return  getString(R.string.type_nihrom);            		
			}	
		}

		/**
		 * At the origin (exact float zero on both axes) it runs from the SD card at once. Anywhere
		 * else it pauses the board first and then asks how to run from the current coordinates.
		 */
		public void START_SD() {
        	if (GL_X==0 && GL_Y==0)
        	{
        		play_state = true;
                param=EVENT_RUN_SD;
                (new SendCommand()).start();

        	} else
        	{
				// сообщение - с текущей координаты
            	play_state = true;
				// PAUSA goes out before the question, and CANCEL follows it with STOP.
				param=EVENT_PAUSA;
                (new SendCommand()).start();

             	AlertDialog.Builder ad = new AlertDialog.Builder(context);
            	ad.setTitle("RUN");  // заголовок
        		ad.setMessage("Use current coordinates."); // сообщение
				
            	ad.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int arg1) {
                	    play_state = true;
                		param=EVENT_STOP;
                		(new SendCommand()).start();
				}
       		});
           	ad.setPositiveButton("RUN", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                	// Nichrome (tool 0) can only run from the start; other tools get the three-way
                	// choice.
                	if (QoobOS.TOOL==TOOL_NICHROME)
                	{
						play_state = true;
                		param=EVENT_RUN_SD;
                		(new SendCommand()).start();
               	 	} else
					// лазер или резец
					// продолжить
               	 	{
						StartOrContinue();
					}
				}
         	});

    		ad.setCancelable(true);
    		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
       			public void onCancel(DialogInterface dialog) {
       			}
    		});
    		ad.show();

		}
		}
		
		/**
		 * Three ways to run from the current coordinates: START runs the SD job, RESUME sends
		 * EVENT_START_FROM_THIS, CONTINUE sends EVENT_CONTINUE. RESUME leaves play_state for the
		 * next status reply to set.
		 */
		public void StartOrContinue() {
			AlertDialog.Builder ad = new AlertDialog.Builder(context);
            ad.setTitle("RUN");  // заголовок
        	ad.setMessage("Use current coordinates."); // сообщение
				
           	ad.setNeutralButton("START", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
            	    play_state = true;			
					param=EVENT_RUN_SD;
                	(new SendCommand()).start();
                }
        	});
			
            ad.setNegativeButton("RESUME", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
	               	param=EVENT_START_FROM_THIS;
                	(new SendCommand()).start();
				}
       		});
           	ad.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
               	    play_state = true;
               		param=EVENT_CONTINUE;
                	(new SendCommand()).start();
                }
         	});
			
    		
    		ad.setCancelable(true);
    		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
       			public void onCancel(DialogInterface dialog) {
       			}
    		});
    		ad.show();
			
			
		}
		
}
