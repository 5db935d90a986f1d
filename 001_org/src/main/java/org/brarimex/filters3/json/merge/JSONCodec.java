package org.brarimex.filters3.json.merge;

import java.util.Locale;

import org.brarimex.foundation3.codec.CodesetChecker;

public class JSONCodec
{

	private CodesetChecker codesetChecker = null;
	private boolean isEscapedSolidus;

	public JSONCodec()
	{
		super();
	}

	public JSONCodec(CodesetChecker codeset)
	{
		super();
		codesetChecker = codeset;
	}

	public String encodeSkeleton(String s)
	{

		StringBuffer result = new StringBuffer();

		int max = s.length();
		for (int x = 0; x < max; x++)
		{
			char ch = s.charAt(x);

			switch (ch)
			{
			case '\t':
			case '\n':
			case '\r':
			case '\f':
				result.append(ch);
				break;

			default:
				if (mustEscape(ch))
				{
					String tmp = Integer.toHexString(ch);
					switch (tmp.length())
					{
					case 1:
						result.append("\\u000");
						break;
					case 2:
						result.append("\\u00");
						break;
					case 3:
						result.append("\\u0");
						break;
					case 4:
						result.append("\\u");
						break;
					}
					result.append(tmp);
				}
				else
				{
					result.append(ch);
				}
				break;
			}
		}
		return result.toString();
	}

	public String encode(String s, char quote)
	{

		StringBuffer result = new StringBuffer();

		int max = s.length();

		for (int x = 0; x < max; x++)
		{
			char ch = s.charAt(x);

			switch (ch)
			{
			case '"':
				if (quote == '"')
				{
					result.append("\\\"");
				}
				else
					result.append("\"");
				break;
			case '\'':
				if (quote == '\'')
				{
					result.append("\\'");
				}
				else
					result.append("'");
				break;
			case '\\':
				result.append("\\").append(ch);
				break;
			case '/':
				if (isEscapedSolidus)
				{
					result.append("\\").append('/');
				}
				else
				{
					result.append(ch);
				}
				break;
			case '\t':
				result.append("\\t");
				break;
			case '\n':
				result.append("\\n");
				break;
			case '\f':
				result.append("\\f");
				break;
			case '\r':
				result.append("\\r");
				break;
			case '\u2028':
				result.append("\\u2028");
				break;
			case '\u2029':
				result.append("\\u2029");
				break;
			default:
				if (mustEscape(ch))
				{
					String tmp = Integer.toHexString(ch).toUpperCase(Locale.US);
					switch (tmp.length()) {
					case 1:
						result.append("\\u000");
						break;
					case 2:
						result.append("\\u00");
						break;
					case 3:
						result.append("\\u0");
						break;
					case 4:
						result.append("\\u");
						break;
					}
					result.append(tmp);
				}
				else
				{
					result.append(ch);
				}
				break;
			}
		}
		return result.toString();
	}

	private boolean mustEscape(char ch)
	{
		if (ch < 32) return true;

		if (codesetChecker != null) {
			return !codesetChecker.canConvert(ch);
		}

		// > 127 is not ASCII
		return ch > 127;
	}

	public void setCodesetChecker(CodesetChecker codesetChecker)
	{
		this.codesetChecker = codesetChecker;
	}

	public void setIsEscapedSolidus(boolean isEscapedSolidus)
	{
		this.isEscapedSolidus = isEscapedSolidus;
	}
}
