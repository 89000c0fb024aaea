package ble2;

import java.util.HashMap;
import java.util.Map;

import logging.Log2;
import message.Message;
import messages.Message10;
import messages.Message13;
import messages.Message14;
import messages.Message2;
import messages.Message3;
import messages.Message48;
import messages.Message9;
import messages.Message97;
import messages.RawMessage;

public final class MessageParser
{
	private static Map<Integer, Class> messageTypes = new HashMap<Integer, Class>();

	/**
	 * The first byte is the type, read unsigned so 0x80 gives 128; an empty array throws. Known
	 * types are built directly, and others go through messageTypes.
	 */
	public static Message parse( byte[] in )
	{
		Message message = null;
		int type = 0xFF & in[ 0 ]; // Unsigned

		switch( type )
		{
			case 2:
				message = new Message2();
				break;
			case 3:
				message = new Message3();
				break;
			case 9:
				message = new Message9();
				break;
			case 10:
				message = new Message10();
				break;
			case 13:
				message = new Message13();
				break;
			case 14:
				message = new Message14();
				break;
			case 48:
				message = new Message48();
				break;
			case 97:
				message = new Message97();
				break;
			default:
				return parseFallback( in );
		}

		message.decode( in );
		return message;
	}


	private static Message parseFallback( byte[] in )
	{
		Message message = null;
		int type = 0xFF & in[ 0 ]; // Unsigned

		try
		{

			// A type with no registered class makes get return null. The resulting
			// NullPointerException selects RawMessage, like the other failures.
			message = (Message)messageTypes.get( type ).newInstance();

		}
		catch( ClassCastException e )
		{
			Log2.info( Message.class.getSimpleName(), "Message type could not be identified, using raw." );
			message = new RawMessage();
		}
		catch( NullPointerException e )
		{
			Log2.info( Message.class.getSimpleName(), "Message type could not be identified, using raw." );
			message = new RawMessage();
		}
		catch( InstantiationException e )
		{
			Log2.info( Message.class.getSimpleName(), "Message type could not be identified, using raw." );
			message = new RawMessage();
		}
		catch( IllegalAccessException e )
		{
			Log2.info( Message.class.getSimpleName(), "Message type could not be identified, using raw." );
			message = new RawMessage();
		}

		// Every path decodes the full array, type byte included.
		message.decode( in );
		return message;
	}
}
