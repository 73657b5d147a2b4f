package com.alnolix.de.jutils.config;

import java.util.Hashtable;
import java.util.Vector;

/**
*
* For each GetOptions instance a definition of possible valid commands and options/arguments
* must be known.
* The method addCommandDef or addOptionDef are provided for that purpose.
*
* A command has the modifier for its argument:
* true:    the command needs its parameter(hasParam is true)
* false:   the command does not need an parameter(hasParam is false)
*
* An option has the modifier for its value:
* true:    the option has a value(hasParam is true)
* false:   the option does not have(need) a value(hasParam is false)
*          this is useful if you want to get a flag your program
*
*/

public class GetOptions
	{
	/**
	 * Set only when parse returns null because a name that needs a value was the last argument.
	 */
	private String error;

	private Hashtable<String,Command> cmdDef;		// valid defined commands
	private Hashtable<String,String> commands;		// received commands

	private Hashtable<String,Command> optDef;		// valid defined options
	private Hashtable<String,String> options;		// received options
	private static final boolean cDebug = false;

	private void setCommandDef(Hashtable<String,Command> _cmdDef)
		{
		cmdDef = _cmdDef;
		}
	private Hashtable<String,Command> getCommandDef()
		{
		return cmdDef;
		}

	private void setOptionDef(Hashtable<String,Command> _optDef)
		{
		optDef = _optDef;
		}
	private Hashtable<String,Command> getOptionDef()
		{
		return optDef;
		}

	private void setCommands(Hashtable<String,String> _commands)
		{
		commands = _commands;
		}
	public Hashtable<String,String> getCommands()
		{
		return commands;
		}

	private void setOptions(Hashtable<String,String> _options)
		{
		options = _options;
		}
	public Hashtable<String,String> getOptions()
		{
		return options;
		}

	private void setError(String _error)
		{
		error = _error;
		}
	public String getError()
		{
		return error;
		}

	public GetOptions()
		{
		setCommandDef(new Hashtable<String,Command>());
		setCommands(new Hashtable<String,String>());
		setOptionDef(new Hashtable<String,Command>());
		setOptions(new Hashtable<String,String>());
	
		setError(null);
		}

	public void addCommandDef( String sCmd, boolean hasParam )
		{
		// Defining the same name again replaces the earlier definition.
		getCommandDef().put( sCmd, new Command(sCmd, hasParam) );
		}

	public void addOptionDef( String sCmd, boolean hasParam )
		{
		getOptionDef().put( sCmd, new Command(sCmd, hasParam) );
		}
	
	/**
	 * Returns the unmatched arguments in their original order. Returns null if args is null or a
	 * value is missing. Received commands and options accumulate across calls, because the tables
	 * are never cleared.
	 */
	public String[] parse( String[] args ) 
		{
		if ( args != null )
			{
			String sCmd;
			Command c;

			// default values of `extra´ command line data
			Vector<String> extra = new Vector<String>();

			// extract:
			// 1. commands and 2. options
			for( int i = 0 ; i < args.length; i++ )
				{
				// count how many elements are left (0 is left if we are at the end of the list)
				int left = args.length - 1 - i;

				// get possible command, we always store `commands´ with a value
				// (command does not have parameter -> options("true"))
				sCmd = args[i];
				// A name defined without a parameter is stored with the value "true", as a flag.
				String sValue = "true";

				// Commands are checked before options, so a name defined as both is always treated
				// as a command.
				if( getCommandDef().containsKey( sCmd ) )
					{
					// extract value for this command
					c = getCommandDef().get( sCmd );
					if( c.hasParameter() )
						{
						// The next argument is taken as the value even if it is itself a defined
						// name: "-f -v" stores "-v" as the value of -f.
						if( left > 0 )
							{
							i++; // skip value as command
							sValue = args[i];
							}
						else
							{
							setError( "Too few parameters for \"" + sCmd + "\"!" );
							return( null );
							}
						}
					// A repeated name overwrites the earlier entry, so the last value wins.
					getCommands().put( sCmd, sValue );
					}
				else	// not a defined command
					// what kind of command is in sCmd?
					if( getOptionDef().containsKey( sCmd ) )
						{
						// extract value for this option
						c = getOptionDef().get( sCmd );
						if( c.hasParameter() )
							{
							if( left > 0 )
								{
								 i++; // skip value as command
								 sValue = args[i];
								}
							else
								{
								setError( "Too few parameters for \"" + sCmd + "\"!" );
								return( null );
								}
							}
						getOptions().put( sCmd, sValue );
						}
					else	// command contains extra data
						{
						// Unknown arguments are kept in order and returned to the caller.
						extra.addElement( sCmd );
						}
				}

			int numExtraArgs = extra.size();
			String[] extraArgs = new String[numExtraArgs];

			System.arraycopy( extra.toArray(), 0, extraArgs, 0, numExtraArgs );

			return extraArgs;
			}
		else	// no args
			{
			return( null );
			}
		}


	private class Command
		{
		private boolean hasParam;
		
		/**
		 * The name argument is not stored; the definition table's key identifies the command.
		 */
		public Command( String _immaterial, boolean hasParam )
			{
			this.hasParam = hasParam;
			}

		public boolean hasParameter()
			{
			return( hasParam );
			}
		}

	}
