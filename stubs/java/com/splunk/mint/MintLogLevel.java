// Stand-in for the Splunk MINT crash-reporting SDK's log level (com.splunk.mint.MintLogLevel).
package com.splunk.mint;

public enum MintLogLevel
{
	Info
}
