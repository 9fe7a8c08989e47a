/*
 * Holds the integer constants shared with the native player: error codes grouped into numeric
 * ranges by component, player state values, streaming transport choices, and codec and file type
 * tags. The class has no methods or state, and every member is a public static final int, so each
 * value is inlined at compile time into any class that reads it. Several names share one value, so
 * a switch statement cannot use both names of such a pair as case labels.
 */
package arcsoft.android.ArcAMMPJNI;

public class ArcAMMPDef 
{
	/**
	 * Zero is the only success value in this class; every error range below starts above it.
	 */
	public static final int MV2_ERR_NONE 							= 0;
	public static final int MV2_ERR_UNKOWN 							= 1;
	/**
	 * Shares the value 0 with MV2_ERR_NONE, so the general range begins at 0 and covers the small
	 * codes 1 to 20 that follow.
	 */
	public static final int MV2_ERR_GENERAL_BASE 					= MV2_ERR_NONE;
	
	public static final int MV2_ERR_INVALID_PARAM 					= 2;
	public static final int MV2_ERR_MEM_NOT_ENGOUGH 				= 3;
	public static final int MV2_ERR_OPERATION_NOT_SUPPORT 			= 4;//operation not support
	public static final int MV2_ERR_NOT_READY 						= 5;//resource not ready
	public static final int MV2_ERR_NOT_FOUND 						= 6;
	public static final int MV2_ERR_MEM_ALLOC 						= 7;
	public static final int MV2_ERR_NOT_INIT 						= 8;
	public static final int MV2_ERR_EVENT_CREATE 					= 9;
	public static final int MV2_ERR_EVENT_SET 						= 10;
	public static final int MV2_ERR_EVENT_RESET 					= 11;
	public static final int MV2_ERR_EVENT_CLOSE 					= 12;
	public static final int MV2_ERR_ASYNC_PROC 						= 13;
	public static final int MV2_ERR_NOT_QUERYTYPE 					= 14;
	public static final int MV2_ERR_LIMITED_EVALUATION 				= 15;
	
	public static final int MV2_ERR_USER_ABORT 						= 16;
	public static final int MV2_ERR_STORAGE_UNENOUGH 				= 17;
	public static final int MV2_ERR_HTTP_NETWORK 					= 18;
	public static final int MV2_ERR_UNSUPPORTDRM 					= 19;
	public static final int MV2_ERR_GET_PCM_TOOFASTER 				= 20;
	
	/**
	 * 16385 equals MV2_ERR_MEDIAFILE_BASE + 1 (16384 + 1), so this encoder code falls inside the
	 * media file range even though it is declared before that base.
	 */
	public static final int MV2_ENCODER_INIT_FAIL 					= 16385;
	
	public static final int MV2_ERR_GET_PLUGIN 						= 50;
	public static final int MV2_ERR_GET_PLUGIN_INPUTSTREAM 			= 51;
	public static final int MV2_ERR_GET_PLUGIN_CAMERA 				= 52;
	
	//////////////////////////////////////////////////////////////////
	//for media file error
	//////////////////////////////////////////////////////////////////
	public static final int MV2_ERR_MEDIAFILE_BASE 					= 16384;
	
	/**
	 * Media file codes run from 16386 to 16401, but they are not declared in numeric order (16387
	 * comes before 16386, and 16393 before 16391), so find a code by its value, not by its
	 * position.
	 */
	public static final int MV2_ERR_BOX_ISNULL 						= 16387;
	public static final int MV2_ERR_UNKNOWN_BOX 					= 16386;
	public static final int MV2_ERR_NO_COPYRIGHTINFO 				= 16389;
	public static final int MV2_ERR_NOTSUPPORT_FILE 				= 16390;
	public static final int MV2_ERR_SPLITER_SEEKTOEND 				= 16393;
	public static final int MV2_ERR_NO_ENTRY 						= 16391;
	public static final int MV2_ERR_NOTSUPPORT_CODEC 				= 16392;
	public static final int MV2_ERR_SPLITER_ASME_NETWORK 			= 16395;
	public static final int MV2_ERR_SPLITER_SEEK_ERROR 				= 16394;
	public static final int MV2_ERR_UNKOWNCONFIG 					= 16396;
	public static final int MV2_ERR_SPLITER_DATAEND 				= 16397;
	public static final int MV2_ERR_SPLITER_NEXT_PACKET_LOST 		= 16398;
	public static final int MV2_ERR_SPLITER_PACKET_IN_FRAME_LOST 	= 16399;
	public static final int MV2_ERR_INPUT_BUFFER_UNDERFLOW 			= 16400;
	public static final int MV2_ERR_OUTPUT_BUFFER_OVERFLOW 			= 16401;
	
	//////////////////////////////////////////////////////////////////
	//for camera error
	//////////////////////////////////////////////////////////////////
	public static final int MV2_ERR_CAMERA_BASE  					= 24576; 
	
	//////////////////////////////////////////////////////////////////
	//for display error
	//////////////////////////////////////////////////////////////////
	public static final int MV2_ERR_DISPLAY_BASE 					= 28672;
	/**
	 * Display codes count up from MV2_ERR_DISPLAY_BASE, from 28672 + 1 through 28672 + 8.
	 */
	public static final int MV2_ERR_DISPLAY_ALREADY_INIT 			= 28673;
	public static final int MV2_ERR_DISPLAY_INIT_FAIL 				= 28674;
	public static final int MV2_ERR_DISPLAY_UNINIT_FAIL 			= 28675;
	public static final int MV2_ERR_DISPLAY_GAPI_FAIL 				= 28676;
	public static final int MV2_ERR_DISPLAY_NOT_INIT 				= 28677;
	public static final int MV2_ERR_DISPLAY_DEVICE_FAIL 			= 28678;
	public static final int MV2_ERR_DISPLAY_DRAW_FAIL 				= 28679;
	public static final int MV2_ERR_DISPLAY_SHOWOVERLAY_FAIL 		= 28680;
	//////////////////////////////////////////////////////////////////
	//for audio error
	//////////////////////////////////////////////////////////////////
	public static final int MV2_ERR_AUDIO_BASE 						= 28722;
	/**
	 * The audio base 28722 is 50 above the display base, so the audio codes 28723 to 28730 follow
	 * the display codes after a gap; this class names no codes from 28681 to 28721.
	 */
	public static final int MV2_ERR_AUDIO_OUTPUT_OPEN				= 28723;
	public static final int MV2_ERR_AUDIO_OUTPUT_SETVOL				= 28724;
	public static final int MV2_ERR_AUDIO_OUTPUT_GETVOL				= 28725;
	public static final int MV2_ERR_AUDIO_OUTPUT_CLOSE				= 28726;
	public static final int MV2_ERR_AUDIO_OUTPUT_PAUSE				= 28727;
	public static final int MV2_ERR_AUDIO_OUTPUT_STOP 				= 28728;
	public static final int MV2_ERR_AUDIO_OUTPUT_PLAYING 			= 28729;
	public static final int MV2_ERR_AUDIO_OUTPUT_RESUME 			= 28730;

	// unsupported codec errors
	public static final int MV2_ERR_AUDIOCODEC_UNSUPPORT 			= 20492;
	/**
	 * Both unsupported-codec codes fall in the media codec range: 20491 is 20480 + 11 and 20492 is
	 * 20480 + 12, just after MV2_ERR_MEDIACODEC_MULTI_FRAME at 20490.
	 */
	public static final int MV2_ERR_VIDEOCODEC_UNSUPPORT 			= 20491;
	
	/////////////////////////////////////////////////////////////////
	//4096 is base error code of player engine
	/////////////////////////////////////////////////////////////////
	public static final int MV2_ERR_PLAYER_BASE 					= 4096;
	/**
	 * Player codes are 4096 + 1 through 4096 + 5, but 4098 is declared after 4099, so the source
	 * order again differs from the numeric order.
	 */
	public static final int MV2_ERR_PLAYER_WRONG_STATE				= 4097;
	public static final int MV2_ERR_PLAYER_SAME_VIDEO_FRAME			= 4099;
	public static final int MV2_ERR_PLAYER_THREAD_INIT				= 4098;
	public static final int MV2_ERR_PLAYER_AUDIO_UNDERFLOW 			= 4100;
	public static final int MV2_ERR_PLAYER_VIDEO_UNDERFLOW 			= 4101;
	
	/////////////////////////////////////////////////////////////////
	//8192 is base error code of recorder engine
	/////////////////////////////////////////////////////////////////
	public static final int MV2_ERR_RECORDER_BASE  					= 8192; 
	
	/////////////////////////////////////////////////////////////////
	//12288 is base error code of MEDIASTREAM engine
	/////////////////////////////////////////////////////////////////
	public static final int MV2_ERR_MEDIASTREAM_BASE 				= 12288;
	/**
	 * Media stream codes run from 12288 + 1 to 12288 + 8, then jump to 12338 to 12342, which is
	 * 12288 + 50 onward.
	 */
	public static final int MV2_ERR_MEDIASTREAM_VIDEOEND 			= 12289;
	public static final int MV2_ERR_MEDIASTREAM_AUDIOEND 			= 12290;
	public static final int MV2_ERR_MEDIASTREAM_VIDEONOTREADY 		= 12291;
	public static final int MV2_ERR_MEDIASTREAM_AUDIONOTREADY 		= 12292;
	public static final int MV2_ERR_MEDIASTREAM_AUDIODECODE 		= 12293;
	public static final int MV2_ERR_MEDIASTREAM_AUDIOSEEK 			= 12294;
	public static final int MV2_ERR_MEDIASTREAM_PP_INIT 			= 12295;
	public static final int MV2_ERR_MEDIASTREAM_TEXTEND 			= 12296;
	public static final int MV2_ERR_MEDIASTREAM_HAVESETVIDEOINFO 	= 12339;
	public static final int MV2_ERR_MEDIASTREAM_INPUT 				= 12338;
	public static final int MV2_ERR_MEDIASTREAM_VIDEOENCODE 		= 12340;
	public static final int MV2_ERR_MEDIASTREAM_AUDIOENCODE 		= 12341;
	public static final int MV2_ERR_MEDIASTREAM_CILP_OVERFLOW 		= 12342;
	//for midi
	public static final int MV2_ERR_MEDIASTREAM_MIDI_BASE 			= 14336;
	/**
	 * MIDI codes have their own base, 14336, which is 12288 + 2048, so they stay below the media
	 * file base of 16384.
	 */
	public static final int MV2_ERR_MEDIASTREAM_MIDI_CLOSE 			= 14337;
	public static final int MV2_ERR_MEDIASTREAM_MIDI_OPEN 			= 14338;
	public static final int MV2_ERR_MEDIASTREAM_MIDI_SEEK 			= 14339;
	public static final int MV2_ERR_MEDIASTREAM_MIDI_GET_FORMAT 	= 14340;
	public static final int MV2_ERR_MEDIASTREAM_MIDI_GET_POSITION 	= 14341;
	public static final int MV2_ERR_MEDIASTREAM_MIDI_DECODE 		= 14342;
	public static final int MV2_ERR_MEDIASTREAM_MIDI_SETPATCH 		= 14343;
	public static final int MV2_ERR_MEDIASTREAM_MIDI_UNKOWN 		= 14344;
	
	//for AAC
	public static final int MV2_ERR_AAC_BASE 						= 17920;
	/**
	 * AAC codes 17921 to 17926 lie inside the media file range, 1536 above MV2_ERR_MEDIAFILE_BASE.
	 */
	public static final int MV2_ERR_AAC_OPEN_FILE 					= 17921;
	public static final int MV2_ERR_AAC_GET_INFO 					= 17922;
	public static final int MV2_ERR_AAC_READ_FRAME 					= 17923;
	public static final int MV2_ERR_AAC_FILE_FORMAT 				= 17924;
	public static final int MV2_ERR_AAC_FILE_SEEK					= 17925;
	public static final int MV2_ERR_AAC_FILE_RESET 					= 17926;
	
	//for media codec error
	public static final int MV2_ERR_MEDIACODEC_BASE					= 20480;
	/**
	 * Media codec codes start at 20480 + 1 and run to 20490. The first two, 20481 and 20482, are
	 * declared below, after the general base alias.
	 */
	public static final int MV2_ERR_MEDIACODEC_ENCODE_FAILURE 		= 20483;
	public static final int MV2_ERR_MEDIACODEC_NOT_INIT 			= 20484;
	public static final int MV2_ERR_MEDIACODEC_INIT_FAILURE 		= 20485;
	public static final int MV2_ERR_MEDIACODEC_NOT_FOUND 			= 20486;
	public static final int MV2_ERR_MEDIACODEC_CALLBACK 			= 20487;
	public static final int MV2_ERR_MEDIACODEC_UNSUPPORT 			= 20488;
	public static final int MV2_ERR_MEDIACODEC_FATAL 				= 20489;
	public static final int MV2_ERR_MEDIACODEC_MULTI_FRAME 			= 20490;
	/**
	 * Has the same value as MV2_ERR_MEDIACODEC_BASE (20480), so a check against either name
	 * matches the same code.
	 */
	public static final int MV2_ERR_MEDIACODEC_GENERAL_BASE 		= 20480;
	public static final int MV2_ERR_MEDIACODEC_GENERAL_UNKOWN 		= 20481;
	public static final int MV2_ERR_MEDIACODEC_DECODE_FAILURE 		= 20482;

	public static final int MV2_ERR_MEDIACODEC_ASYNC 				= 20493;
	/**
	 * Each per-codec base is 20480 plus a multiple of 256: MPEG4 is + 256, H263 + 512, AMR + 768,
	 * H264 + 1024, MPEG2 + 1280 and DIVX3 + 1536. Only H264 has named codes here, 21505 to 21509.
	 */
	public static final int MV2_ERR_MEDIACODEC_H263_BASE 			= 20992;
	public static final int MV2_ERR_MEDIACODEC_H264_BASE 			= 21504;
	
	public static final int MV2_ERR_MEDIACODEC_H264_GET_PARA_FAILURE = 21505;
	public static final int MV2_ERR_MEDIACODEC_H264_OPEN_FAILURE 	= 21506;
	public static final int MV2_ERR_MEDIACODEC_H264_CREATE_HANDLE_FAILURE 		= 21507;
	public static final int MV2_ERR_MEDIACODEC_H264_INPUT_UNDERFLOW = 21508;
	public static final int MV2_ERR_MEDIACODEC_H264_INPUT_OVERFLOW 	= 21509;
	public static final int MV2_ERR_MEDIACODEC_AMR_BASE 			= 21248;

	public static final int MV2_ERR_MEDIACODEC_DIVX3_BASE 			= 22016;			
	
	public static final int MV2_ERR_MEDIACODEC_MPEG2_BASE 			= 21760;
	public static final int MV2_ERR_MEDIACODEC_MPEG4_BASE 			= 20736;
	
	/**
	 * The streaming bases 512, 768 and 1024 are 256 apart and sit below the player base of 4096.
	 * Each streaming code after them is written as its base plus a small offset.
	 */
	public static final int MV2_ERR_STREAMING_GENERAL_BASE 			= 512;
	public static final int MV2_ERR_STREAMING_NETWORK_BASE 			= 768;
	public static final int MV2_ERR_STREAMING_SERVER_BASE 			= 1024;
	
	public static final int MV2_ERR_STREAMING_G_UNKNOWN 			= (MV2_ERR_STREAMING_GENERAL_BASE + 1);
	public static final int MV2_ERR_STREAMING_N_TIMEOUT 			= (MV2_ERR_STREAMING_NETWORK_BASE + 1);
	
	/**
	 * Server codes are 1024 + 1 through 1024 + 5, that is 1025 to 1029.
	 */
	public static final int MV2_ERR_STREAMING_S_BAD_REQUEST 		= (MV2_ERR_STREAMING_SERVER_BASE + 1);
	public static final int MV2_ERR_STREAMING_S_FORBIDDEN 			= (MV2_ERR_STREAMING_SERVER_BASE + 2);
	public static final int MV2_ERR_STREAMING_S_NOT_FOUND 			= (MV2_ERR_STREAMING_SERVER_BASE + 3);
	public static final int MV2_ERR_STREAMING_S_INTERNAL_SERVER_ERROR = (MV2_ERR_STREAMING_SERVER_BASE + 4);
	public static final int MV2_ERR_STREAMING_S_INCOMPLETE_SDP 		= (MV2_ERR_STREAMING_SERVER_BASE + 5);
	
	/**
	 * Player states are consecutive from 0 to 10. OPENNING (7) and STOPPING (8) are numbered after
	 * the settled states, not next to OPENED and STOPPED.
	 */
	public static final int AMMP_PLAYERS_NONE 			= 0;
	public static final int AMMP_PLAYERS_OPENED 		= 1;
	public static final int AMMP_PLAYERS_PLAYING 		= 2;
	public static final int AMMP_PLAYERS_PAUSED 		= 3;
	public static final int AMMP_PLAYERS_BUFFERING 		= 4;
	public static final int AMMP_PLAYERS_SEEKING 		= 5;
	public static final int AMMP_PLAYERS_STOPPED 		= 6;
	public static final int AMMP_PLAYERS_OPENNING 		= 7;
	public static final int AMMP_PLAYERS_STOPPING 		= 8;
	public static final int AMMP_PLAYERS_READY 			= 9;
	public static final int AMMP_PLAYERS_ERROR 			= 10;
	
	/**
	 * Streaming transport choices take the values 0, 1 and 2.
	 */
	public static final int AMMP_STREAMING_TRANSPORT_AUTOMATIC 		= 0; 
	public static final int AMMP_STREAMING_TRANSPORT_DIRECT_UDP 	= 1;
	public static final int AMMP_STREAMING_TRANSPORT_INTERLEAVE 	= 2;
     
	/**
	 * The codec and file type tags are whole 32-bit values written in hex, and they are compared
	 * as plain ints.
	 */
	public static final int AMMP_CODEC_TYPE_H264 		= 0x32363420;
	public static final int AMMP_CODEC_TYPE_AAC 		= 0x61616320;
	
	public static final int AMMP_FILE_TYPE_STREAMING 	= 0x61736D65;
	
}
