package com.alnolix.fr.jc3api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * C3 command (extended format).
 */
public class JC3ApiC3CmdeExt extends JC3ApiC3Cmde
{
    /**
     * C3 requests (extended format) fields.
     */
    public enum JC3ApiC3CmdeExtFields implements JC3ApiC3Frame.JC3ApiC3FrameFields
    {
        /** C3 requests (extended format): cExtendedFields. */
        C3CMDE_EXT_FIELD_CEXTENDEDFIELDS("cExtendedFields", 275, 1, false, false),

        /** C3 requests (extended format): cLengthExtension. */
        C3CMDE_EXT_FIELD_CLENGTHEXTENSION("cLengthExtension", 276, 4, false, false),

        /** C3 requests (extended format): cIssueNumber. */
        C3CMDE_EXT_FIELD_CISSUENUMBER("cIssueNumber", 280, 2, false, false),

        /** C3 requests (extended format): cFfuType. */
        C3CMDE_EXT_FIELD_CFFUTYPE("cFfuType", 282, 1, false, false),

        /** C3 requests (extended format): cTlvLength. */
        C3CMDE_EXT_FIELD_CTLVLENGTH("cTlvLength", 283, 2, false, false),

        /** C3 requests (extended format): FFU. */
        C3CMDE_EXT_FIELD_FFU("FFU", 285, 99, false, false),

        /** C3 requests (extended format): TypeUserData3. */
        C3CMDE_EXT_FIELD_TYPEUSERDATA3("TypeUserData3", 384, 1, false, false),

        /** C3 requests (extended format): UserData3. */
        C3CMDE_EXT_FIELD_USERDATA3("UserData3", 385, 512, false, false),

        /** C3 requests (extended format): FFU2. */
        C3CMDE_EXT_FIELD_FFU2("FFU2", 897, 127, false, false);


        /** Field's name. */
        private String name_;

        /** Field's offset. */
        private int offset_;

        /** Field's length. */
        private int length_;

        /** Field sensitivity (true if it concerns a sensitive data). */
        private boolean sensitive_;

        /** Flag enumeration. */
        private boolean enumeration_;

        /**
         * Instantiates a new JC3ApiC3CmdeExtFields.
         * @param name : Field's name
         * @param offset : Field's offset
         * @param length : Field's length
         * @param sensitive : Field sensitivity (true if it concerns a sensitive data)
         * @param enumeration : Flag enumeration
         */
        private JC3ApiC3CmdeExtFields(String name, int offset, int length,
                boolean sensitive, boolean enumeration)
        {
            name_ = name;
            offset_ = offset;
            length_ = length;
            sensitive_ = sensitive;
            enumeration_ = enumeration;
        }

        /**
         * Get field name.
         * @return : The name
         */
        @Override
        public String getName()
        {
            return name_;
        }

        /**
         * Get field offset.
         * @return : The offset
         */
        @Override
        public int getOffset()
        {
            return offset_;
        }

        /**
         * Get field length.
         * @return : The length
         */
        @Override
        public int getLength()
        {
            return length_;
        }

        /**
         * Get field sensitive data.
         * @return : The sensitivity (true if it concerns a sensitive data)
         */
        @Override
        public boolean isSensitive()
        {
            return sensitive_;
        }

        /**
         * Get field enumeration flag.
         * @return : The enumeration
         */
        @Override
        public boolean isEnum()
        {
            return enumeration_;
        }
    }

    /** C3CmdeExtended: cExtendedFields value. */
    private static final String EXTENDED_FIELDS_ENABLED = "1";

    /** C3CmdeExtended: cLengthExtension value. */
    private static final String LENGTH_EXTENSION_CURRENT = "0640";

    /** C3CmdeExtended: cFfuType value. */
    private static final String FFU_TYPE_SIMPLETLV = "^";

    /** C3CmdeExtended: cUserData3Type value. */
    private static final String TYPE_USER_DATA_3_SIMPLETLV = "3";

    /** C3CmdeExtended: cUserData3Type value. */
    private static final String TYPE_USER_DATA_3_AIRLINE = "1";

    /** C3CmdeExtended: cUserData3Type value. */
    private static final String TYPE_USER_DATA_3_LOTTERY = "2";


    /**
     * Instantiates a new C3 command.
     * @throws IllegalArgumentException
     */
    public JC3ApiC3CmdeExt()
        throws IllegalArgumentException
    {
        super();
        // A new command starts with the extended markers set. Each TLV length that the base
        // constructor left non-numeric is set to zero.
        setC3CmdeExtended();
    }


    /**
     * Instantiates a new C3 command.
     * @param raw : Raw frame
     * @throws IllegalArgumentException
     */
    public JC3ApiC3CmdeExt(byte[] raw)
        throws IllegalArgumentException
    {
        // Unlike the other constructors, this one does not call setC3CmdeExtended. The extended
        // markers and lengths stay exactly as they are in the raw bytes.
        super(raw);
    }


    /**
     * Instantiates a new C3 command.
     * @param raw : Raw frame
     * @throws IllegalArgumentException
     */
    public JC3ApiC3CmdeExt(String raw)
        throws IllegalArgumentException
    {
        super(raw);
        // After the base parse the markers are forced to the extended values. Numeric TLV lengths
        // parsed from the string are kept.
        setC3CmdeExtended();
    }


    /**
     * Get C3 frame's name.
     * @return C3 frame's name
     */
    @Override
    public String getC3FrameName()
    {
        // This name also prefixes the tag dump in dumpToLog.
        return super.getC3FrameName() + " extended";
    }


    /**
     * Get C3 frame's fields.
     * @return C3 frame's fields
     */
    @Override
    public JC3ApiC3Frame.JC3ApiC3FrameFields[] getC3FrameFields()
    {
        JC3ApiC3Frame.JC3ApiC3FrameFields[] fields = super.getC3FrameFields();
        JC3ApiC3Frame.JC3ApiC3FrameFields[] xfields = JC3ApiC3CmdeExtFields.values();
        JC3ApiC3Frame.JC3ApiC3FrameFields[] res =
                new JC3ApiC3Frame.JC3ApiC3FrameFields[fields.length - 1 + xfields.length];

        /* Concatenate all C3 fields. */
        System.arraycopy(fields, 0, res, 0, fields.length - 1);
        System.arraycopy(xfields, 0, res, fields.length - 1, xfields.length);

        return res;
    }


    /**
     * Dump command to Log.
     * Used for debug purpose. Dump command data to Log with a debug log
     * level.
     * @param logger : Logger
     */
    @Override
    public void dumpToLog(Logger logger)
    {
        Map<String, String[]> tags;

        // Nothing is logged, not even the base dump, unless a logger is given and debug is
        // enabled.
        if ((logger != null) && (logger.isDebugEnabled()))
        {
            /* Log command. */
            super.dumpToLog(logger);

            /* Get all tags to decode FFU and UserData3. */
            tags = getExtendedTags();
            if (tags != null)
            {
                /* Dump tags. */
                JC3ApiC3Tags.logTags(getC3FrameName() + " tags :", tags, logger);
            }
        }
    }


    /**
     * Set tag-value in command.
     * @param tag : Tag
     * @param value : Value
     */
    @Override
    protected void setTagValueToExtension(String tag, String value)
    {
        // One-character tags go to FFU and longer ones to UserData3, the same rule
        // splitMultipleTags uses. A one-character tag that does not fit in FFU still ends up in
        // UserData3.
        if (tag.length() == 1)
        {
            /* Set in FFU. */
            setTagValueToFFU(tag, value);
        }
        else
        {
            /* Set in UserData3. */
            setTagValueToUserData3(tag, value);
        }
    }


    /**
     * Gets all T-V(s) from the specified tag in command.
     * @param tag : Tag
     * @return Values
     */
    @Override
    protected String[] getAllTagValuesFromExtension(String tag)
    {
        String[] valuesFFU = null;
        String[] valuesUserData3 = null;
        String[] values = null;
        int length;

        // FFU values come first, then UserData3 values. Only the used part of each area, up to its
        // TLV length, is searched, so padding after it is never read as a tag.
        if (isFFUParsable())
        {
            /* Get all TVs from FFU. */
            length = Integer.parseInt(getcTlvLength());
            valuesFFU = JC3ApiC3Tags.getTag(tag, getFFU().substring(0, length));
        }

        if (isUserData3Parsable())
        {
            /* Get all TVs from UserData3. */
            length = Integer.parseInt(getUserData3TlvLength());
            valuesUserData3 = JC3ApiC3Tags.getTag(tag, getUserData3Payload().substring(0, length));
        }

        if ((valuesFFU != null) && (valuesUserData3 != null))
        {
            /* Concatenate all values from both FFU and UserData3. */
            int sizeFFU;
            int sizeUserData3;
            sizeFFU = valuesFFU.length;
            sizeUserData3 = valuesUserData3.length;
            values = new String[sizeFFU + sizeUserData3];
            System.arraycopy(valuesFFU, 0, values, 0, sizeFFU);
            System.arraycopy(valuesUserData3, 0, values, sizeFFU, sizeUserData3);
        }
        else if (valuesFFU != null)
        {
            /* Get TVs from FFU. */
            values = valuesFFU;
        }
        else if (valuesUserData3 != null)
        {
            /* Get TVs from UserData3. */
            values = valuesUserData3;
        }

        // This is null when neither area is parsable or neither lookup returned values.
        return values;
    }


    /**
     * Gets all T-V(s) in command.
     * @return All Tag-Values
     */
    @Override
    public Map<String, String[]> getExtendedTags()
    {
        Map<String, String[]> tagsFromFFU = null;
        Map<String, String[]> tagsFromUD3 = null;
        Map<String, String[]> tagsResult = null;
        String tag;
        String[] value;
        int length;

        // The order matches getAllTagValuesFromExtension: FFU tags first, in the order
        // JC3ApiC3Tags returns them, then UserData3 tags.
        if (isFFUParsable())
        {
            /* Get all tags from FFU. */
            length = Integer.parseInt(getcTlvLength());
            tagsFromFFU = JC3ApiC3Tags.getAllTags(getFFU().substring(0, length), null);
        }

        if (isUserData3Parsable())
        {
            /* Get all tags from UserData3. */
            length = Integer.parseInt(getUserData3TlvLength());
            tagsFromUD3 = JC3ApiC3Tags.getAllTags(getUserData3Payload().substring(0, length), null);
        }

        if (tagsFromFFU != null)
        {
            /* Put tags from FFU in result. */
            tagsResult = new LinkedHashMap<String, String[]>();
            tagsResult.putAll(tagsFromFFU);
        }

        if (tagsFromUD3 != null)
        {
            /* Complete with tags from UserData3. */
            for (Iterator<String> iterator = tagsFromUD3.keySet().iterator(); iterator.hasNext();)
            {
                /* Get tag values from UserData3. */
                tag = iterator.next();
                value = tagsFromUD3.get(tag);

                /* Complete result. */
                if (tagsResult == null)
                {
                    tagsResult = new LinkedHashMap<String, String[]>();
                }
                // A tag found in both areas keeps its first position and gets FFU values followed
                // by UserData3 values. They go into a new array, so the arrays held by the FFU map
                // are not modified.
                if ((tagsResult.size() > 0) && (tagsResult.containsKey(tag)))
                {
                    /* Concatenate all values from both FFU and UserData3. */
                    String[] oldValues;
                    int sizeOld;
                    int sizeNew;
                    oldValues = tagsResult.get(tag);
                    sizeOld = oldValues.length;
                    sizeNew = value.length;
                    String[] tmp = new String[sizeOld + sizeNew];
                    System.arraycopy(oldValues, 0, tmp, 0, sizeOld);
                    System.arraycopy(value, 0, tmp, sizeOld, sizeNew);
                    tagsResult.put(tag, tmp);
                }
                else
                {
                    tagsResult.put(tag, value);
                }
            }
        }

        // This is null when neither area was parsable or yielded tags; dumpToLog checks for that.
        return tagsResult;
    }


    /**
     * Clear C3 command content.
     * Clear C3 command fields except the ones in the header fields.
     */
    @Override
    public void clear()
    {
        /* Clear inner data. */
        super.clear();

        /* Set extended data. */
        setC3CmdeExtended();
    }


    /**
     * Get extended command list from file.
     * @param logFile : Raw log file to read
     * @return Command list
     * @throws IOException : Unable to use file
     */
    public static List<JC3ApiC3CmdeExt> getCommandsExtFromFile(String logFile)
        throws IOException
    {
        List<JC3ApiC3CmdeExt> extCmds = new LinkedList<JC3ApiC3CmdeExt>();
        List<JC3ApiC3Cmde> cmds;

        /* Parse file. */
        cmds = getCommandsFromFile(logFile, true);

        /* Reformat list. */
        for (Iterator<JC3ApiC3Cmde> iterator = cmds.iterator(); iterator.hasNext();)
        {
            /* Add command. */
            JC3ApiC3CmdeExt extCmd = (JC3ApiC3CmdeExt)iterator.next();
            extCmds.add(extCmd);
        }

        return extCmds;
    }


    /**
     * Set extended data.
     */
    public void setC3CmdeExtended()
    {
        // The four markers are always overwritten, so a TypeUserData3 holding any other value is
        // replaced here. Lengths that are already numeric are left alone, which keeps any TLVs
        // already present; only a non-numeric length is reset to zero.
        setcExtendedFields(EXTENDED_FIELDS_ENABLED);
        setcLengthExtension(LENGTH_EXTENSION_CURRENT);
        setcFfuType(FFU_TYPE_SIMPLETLV);

        if (!JC3ApiUtils.isN(getcTlvLength()))
        {
            setcTlvLength(JC3ApiC3Tags.setLength(0));
        }

        setTypeUserData3(TYPE_USER_DATA_3_SIMPLETLV);

        if (!JC3ApiUtils.isN(getUserData3TlvLength()))
        {
            // This writes "000" as the whole UserData3 field, giving a zero TLV length at the
            // start of UserData3.
            setUserData3(String.format("%03d", 0));
        }
    }


    /**
     * Get Extended Fields content.
     * @return Extended Fields content
     */
    public String getcExtendedFields()
    {
        return getField(JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_CEXTENDEDFIELDS);
    }


    /**
     * Set Extended Fields content.
     * @param cExtendedFields : Value
     */
    public void setcExtendedFields(String cExtendedFields)
    {
        setField(JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_CEXTENDEDFIELDS, cExtendedFields);
    }


    /**
     * Get Length Extension content.
     * @return Length Extension content
     */
    public String getcLengthExtension()
    {
        return getField(JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_CLENGTHEXTENSION);
    }


    /**
     * Set Length Extension content.
     * @param cLengthExtension : Length Extension content
     */
    public void setcLengthExtension(String cLengthExtension)
    {
        setField(JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_CLENGTHEXTENSION, cLengthExtension);
    }


    /**
     * Get Issue Number content.
     * @return Issue Number content
     */
    public String getcIssueNumber()
    {
        return getField(JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_CISSUENUMBER);
    }


    /**
     * Set Issue Number content.
     * @param cIssueNumber : Issue Number
     */
    public void setcIssueNumber(String cIssueNumber)
    {
        setField(JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_CISSUENUMBER, cIssueNumber);
    }


    /**
     * Get Ffu Type content.
     * @return Ffu Type content
     */
    public String getcFfuType()
    {
        return getField(JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_CFFUTYPE);
    }


    /**
     * Set Ffu Type content.
     * @param cFfuType : Ffu Type content
     */
    public void setcFfuType(String cFfuType)
    {
        setField(JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_CFFUTYPE, cFfuType);
    }


    /**
     * Get FFU TLV Length content.
     * @return FFU TLV Length content
     */
    public String getcTlvLength()
    {
        return getField(JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_CTLVLENGTH);
    }


    /**
     * Set FFU TLV Length content.
     * @param cTlvLength : FFU TLV Length content
     */
    public void setcTlvLength(String cTlvLength)
    {
        setField(JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_CTLVLENGTH, cTlvLength);
    }


    /**
     * Get FFU content.
     * @return FFU content
     */
    @Override
    public String getFFU()
    {
        return getField(JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_FFU);
    }


    /**
     * Set FFU content.
     * @param ffu : FFU content
     */
    @Override
    public void setFFU(String ffu)
    {
        setField(JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_FFU, ffu);
    }


    /**
     * Get Type User Data 3 content.
     * @return Type User Data 3 content
     */
    public String getTypeUserData3()
    {
        return getField(JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_TYPEUSERDATA3);
    }


    /**
     * Set Type User Data 3 content.
     * @param tu3 : Type User Data 3 content
     */
    public void setTypeUserData3(String tu3)
    {
        setField(JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_TYPEUSERDATA3, tu3);
    }


    /**
     * Get User Data 3 content.
     * @return User Data 3 content
     */
    public String getUserData3()
    {
        return getField(JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_USERDATA3);
    }


    /**
     * Set User Data 3 content.
     * @param ud3 : User Data 3 content
     */
    public void setUserData3(String ud3)
    {
        setField(JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_USERDATA3, ud3);
    }


    /**
     * Get UserData3 TLV Length content.
     * @return UserData3 TLV Length content
     */
    public String getUserData3TlvLength()
    {
        // UserData3 starts at offset 385. Its first 3 characters (385 to 387) hold the TLV length
        // as zero-padded decimal.
        return getField(JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_USERDATA3.getOffset(), 3);
    }


    /**
     * Set UserData3 TLV Length content.
     * @param tlvlength : UserData3 TLV Length content
     */
    public void setUserData3TlvLength(String tlvlength)
    {
        setField(tlvlength, JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_USERDATA3.getOffset(), 3);
    }


    /**
     * Get UserData3's payload content.
     * @return UserData3's payload content
     */
    public String getUserData3Payload()
    {
        // The payload follows the length prefix: it starts at offset 388 and is 512 - 3 = 509
        // characters long, ending at 897 where FFU2 begins.
        return getField(
                JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_USERDATA3.getOffset() + 3,
                JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_USERDATA3.getLength() - 3);
    }


    /**
     * Set UserData3's payload content.
     * @param payload : UserData3's payload content
     */
    public void setUserData3Payload(String payload)
    {
        setField(payload,
                JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_USERDATA3.getOffset() + 3,
                JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_USERDATA3.getLength() - 3);
    }


    /**
     * Get FFU2 content.
     * @return FFU2 content
     */
    public String getFFU2()
    {
        return getField(JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_FFU2);
    }


    /**
     * Set FFU2 content.
     * @param ffu2 : FFU2 content
     */
    public void setFFU2(String ffu2)
    {
        setField(JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_FFU2, ffu2);
    }


    /**
     * Tells if the current command can be parsed to find out FFU data.
     * @return : TRUE if FFU data can be parsed.
     */
    protected boolean isFFUParsable()
    {
        // Every marker must hold the value that setC3CmdeExtended writes. The numeric check runs
        // before parseInt and && short-circuits, so a non-numeric length returns false instead of
        // throwing NumberFormatException. The length must also fit FFU (at most 99) so that
        // callers' substring stays inside the field.
        return (getcExtendedFields().equals(EXTENDED_FIELDS_ENABLED)
                && getcLengthExtension().equals(LENGTH_EXTENSION_CURRENT)
                && (getcFfuType().equals(FFU_TYPE_SIMPLETLV))
                && JC3ApiUtils.isN(getcTlvLength())
                && (Integer.parseInt(getcTlvLength())
                        <= JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_FFU.getLength()));
    }


    /**
     * Tells if the current command can be parsed to find out UserData3 data.
     * @return : TRUE if UserData3 data can be parsed.
     */
    protected boolean isUserData3Parsable()
    {
        // The same rule applies to UserData3. The 3-digit prefix can hold up to 999, so this bound
        // is what rejects a value such as "600", which exceeds the 509-character payload.
        return (getcExtendedFields().equals(EXTENDED_FIELDS_ENABLED)
                && getcLengthExtension().equals(LENGTH_EXTENSION_CURRENT)
                && (getTypeUserData3().equals(TYPE_USER_DATA_3_SIMPLETLV))
                && JC3ApiUtils.isN(getUserData3TlvLength())
                && (Integer.parseInt(getUserData3TlvLength())
                        <= JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_USERDATA3.getLength() - 3));
    }


    /**
     * C3CmdeExtended: set TLV data in FFU.
     * @param tlv : Data to set
     * @return TLV set (NOT_SET_NO_SPACE = not set)
     */
    protected SetTLVErrorCodes setTLVToFFU(String tlv)
    {
        String value;
        // This stays SET_IN_FFU only if the TLV fits in the current FFU free space.
        SetTLVErrorCodes setInWhat = SetTLVErrorCodes.SET_IN_FFU;
        int length;

        /* Set in FFU. */
        if (JC3ApiUtils.isN(getcTlvLength()))
        {
            length = Integer.parseInt(getcTlvLength());
            value = getFFU().substring(0, length);
        }
        else
        {
            value = "";
            length = 0;
        }
        // FFU holds at most 99 characters in total, and a TLV is never split. With 90 already
        // used, a 10-character TLV fails this test (10 > 9), so it is passed whole to UserData3
        // and that result code is returned instead.
        if (tlv.length() <= JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_FFU.getLength()
                - value.length())
        {
            setFFU(value + tlv);
            // The stored length must match the new content, or the next read would cut it short.
            // The type is forced to the simple TLV marker so that isFFUParsable accepts the area
            // afterwards.
            setcTlvLength(JC3ApiC3Tags.setLength(length + tlv.length()));
            setcFfuType(FFU_TYPE_SIMPLETLV);
        }
        else
        {
            /* Set in UserData3. */
            setInWhat = setTLVToUserData3(tlv);
        }

        return setInWhat;
    }


    /**
     * C3CmdeExtended: set TLV data in UserData3.
     * @param tlv : Data to set
     * @return TLV set (NOT_SET_NO_SPACE = not set)
     */
    protected SetTLVErrorCodes setTLVToUserData3(String tlv)
    {
        SetTLVErrorCodes setInWhat = SetTLVErrorCodes.SET_IN_UD3;
        String value;
        int length;

        /* Set in UserData3. */
        if (JC3ApiUtils.isN(getUserData3TlvLength())
                && (Integer.parseInt(getUserData3TlvLength())
                        <= JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_USERDATA3.getLength() - 3))
        {
            length = Integer.parseInt(getUserData3TlvLength());
            value = getUserData3Payload().substring(0, length);
        }
        else
        {
            value = "";
            length = 0;
        }
        // UserData3 holds 512 characters; the first 3 are the length, leaving 509 for TLVs. With
        // 500 used, a 12-character TLV fails this test (12 > 9). Nothing is written and
        // NOT_SET_NO_SPACE is returned.
        if (tlv.length() <= JC3ApiC3CmdeExtFields.C3CMDE_EXT_FIELD_USERDATA3.getLength() - 3
                - value.length())
        {
            setUserData3Payload(value + tlv);
            // The length prefix is always 3 zero-padded decimal digits. For example, 0 used plus
            // an 11-character TLV gives "011". The 509 ceiling keeps the value within 3 digits.
            setUserData3TlvLength(String.format("%03d", length + tlv.length()));
            setTypeUserData3(TYPE_USER_DATA_3_SIMPLETLV);
        }
        else
        {
            setInWhat = SetTLVErrorCodes.NOT_SET_NO_SPACE;
        }

        return setInWhat;
    }


    /**
     * Set T-V in FFU.
     * @param tag : Tag
     * @param value : Value
     * @return TLV set (NOT_SET_NO_SPACE = not set)
     */
    public SetTLVErrorCodes setTagValueToFFU(String tag, String value)
    {
        // The TLV built by setTag is placed as one unit; its whole length counts against the free
        // space.
        return setTLVToFFU(JC3ApiC3Tags.setTag(tag, value));
    }


    /**
     * Set T-V in FFU.
     * @param tag : Tag
     * @param value : Value
     * @return TLV set (NOT_SET_NO_SPACE = not set)
     */
    public SetTLVErrorCodes setTagValueToFFU(JC3ApiC3Tags tag, String value)
    {
        return setTLVToFFU(JC3ApiC3Tags.setTag(tag, value));
    }


    /**
     * Set T-V in UserData3.
     * @param tag : Tag
     * @param value : Value
     * @return TLV set (NOT_SET_NO_SPACE = not set)
     */
    public SetTLVErrorCodes setTagValueToUserData3(String tag, String value)
    {
        return setTLVToUserData3(JC3ApiC3Tags.setTag(tag, value));
    }


    /**
     * Set T-V in UserData3.
     * @param tag : Tag
     * @param value : Value
     * @return TLV set (NOT_SET_NO_SPACE = not set)
     */
    public SetTLVErrorCodes setTagValueToUserData3(JC3ApiC3Tags tag, String value)
    {
        return setTLVToUserData3(JC3ApiC3Tags.setTag(tag, value));
    }


    /**
     * Helper to set multiple tags in either FFU or UserData3.
     * @param cmd : Command
     * @param tagValue : Tag(s) and value(s) to set
     * @param logger : Logger
     * @param inFfu : If true (set in FFU) else (set in UserData3)
     */
    private static void setMultipleTags(
            JC3ApiC3CmdeExt cmd, List<JC3ApiC3TagValue> tagValue, Logger logger, boolean inFfu)
    {
        // A null or empty list does nothing.
        if ((tagValue != null) && (!tagValue.isEmpty()))
        {
            for (Iterator<JC3ApiC3TagValue> iterator = tagValue.iterator(); iterator.hasNext();)
            {
                /* Add tag/value in TLV. */
                JC3ApiC3TagValue pair = iterator.next();
                SetTLVErrorCodes setInWhat;

                /* Set data, in FFU or UserData3. */
                if (inFfu)
                {
                    if (pair.getTag() != null)
                    {
                        setInWhat = cmd.setTagValueToFFU(pair.getTag(), pair.getValue());
                    }
                    else
                    {
                        setInWhat = cmd.setTagValueToFFU(pair.getTagStr(), pair.getValue());
                    }
                    // Once one tag has spilled from FFU into UserData3, every later tag in this
                    // list goes straight to UserData3. Readers list FFU values before UserData3
                    // ones, so this keeps the list order. Without it, a later and shorter tag
                    // could still fit in FFU and be read back ahead of the spilled one.
                    if (setInWhat == SetTLVErrorCodes.SET_IN_UD3)
                    {
                        inFfu = false;
                    }
                }
                else
                {
                    if (pair.getTag() != null)
                    {
                        setInWhat = cmd.setTagValueToUserData3(pair.getTag(), pair.getValue());
                    }
                    else
                    {
                        setInWhat = cmd.setTagValueToUserData3(pair.getTagStr(), pair.getValue());
                    }
                }

                if (logger != null)
                {
                    String message = (pair.getTag() != null) ? "Add " + pair.getTag().toString()
                            : "Add tag " + pair.getTagStr();
                    message += " value `" + pair.getValue();
                    // For a tag that spilled, inFfu has already been switched, so the message
                    // names the area the tag actually went to.
                    message += "' to " + (inFfu == true ? "FFU" : "cUserData3");
                    if (setInWhat == SetTLVErrorCodes.NOT_SET_NO_SPACE)
                    {
                        logger.warn("Failed to " + message + " (no more space)");
                        break;
                    }
                    logger.info(message);
                }
                if (setInWhat == SetTLVErrorCodes.NOT_SET_NO_SPACE)
                {
                    break;
                }
            }
        }
    }


    /**
     * Helper to set multiple tags in FFU.
     * @param cmd : Command
     * @param tagValue : Tag(s) and value(s) to set
     * @param logger : Logger
     */
    public static void setFFUMultipleTags(
            JC3ApiC3CmdeExt cmd, List<JC3ApiC3TagValue> tagValue, Logger logger)
    {
        setMultipleTags(cmd, tagValue, logger, true);
    }


    /**
     * Helper to set multiple tags in UserData3.
     * @param cmd : Command
     * @param tagValue : Tag(s) and value(s) to set
     * @param logger : Logger
     */
    public static void setUserData3MultipleTags(
            JC3ApiC3CmdeExt cmd, List<JC3ApiC3TagValue> tagValue, Logger logger)
    {
        setMultipleTags(cmd, tagValue, logger, false);
    }


    /**
     * Helper to split multiple tags between FFU and UserData3.
     * @param cmd : Command
     * @param tagValue : Tag(s) and value(s) to set
     * @param logger : Logger
     */
    public static void splitMultipleTags(
            JC3ApiC3CmdeExt cmd, List<JC3ApiC3TagValue> tagValue, Logger logger)
    {
        // tagValue must not be null, because iterating it would throw NullPointerException. Pairs
        // are split by the length of their tag string, the same rule as setTagValueToExtension.
        List<JC3ApiC3TagValue> ffuTagValue = new ArrayList<JC3ApiC3TagValue>();
        List<JC3ApiC3TagValue> userData3TagValue = new ArrayList<JC3ApiC3TagValue>();

        /* Split list. */
        for (Iterator<JC3ApiC3TagValue> iterator = tagValue.iterator(); iterator.hasNext();)
        {
            JC3ApiC3TagValue pair = iterator.next();
            if (pair.getTagStr().length() == 1)
            {
                ffuTagValue.add(pair);
            }
            else
            {
                userData3TagValue.add(pair);
            }
        }

        /* Set in FFU and UserData3. */
        setFFUMultipleTags(cmd, ffuTagValue, logger);
        // FFU tags are placed first. Any that spill into UserData3 therefore sit ahead of the
        // multi-character tags added here.
        setUserData3MultipleTags(cmd, userData3TagValue, logger);
    }


    /**
     * Helper to set multiple tags in either FFU or UserData3.
     * @param cmd : Command
     * @param parent : Parent container tag: will be added at first in container
     * @param tagValue : Tag(s) and value(s) to set
     * @param logger : Logger
     * @param inFfu : If true (set in FFU) else (set in UserData3)
     */
    private static void setMultipleTagsContainer(
            JC3ApiC3CmdeExt cmd, JC3ApiC3Tags parent, List<List<JC3ApiC3TagValue>> tagValue,
            Logger logger, boolean inFfu)
    {
        // This stays null for an empty outer list, and setMultipleTags then does nothing.
        List<JC3ApiC3TagValue> newTagValue = null;
        String contain;

        for (Iterator<List<JC3ApiC3TagValue>> itContainer = tagValue.iterator();
                itContainer.hasNext();)
        {
            // Each inner list becomes one TLV stored under the parent tag, whose value is the
            // concatenation of the list's tag-value pairs. An empty inner list gives a container
            // with an empty value. Containers are placed whole, never split across FFU and
            // UserData3.
            contain = "";

            /* Compose container. */
            for (Iterator<JC3ApiC3TagValue> iterator = itContainer.next().iterator();
                    iterator.hasNext();)
            {
                /* Add tag/value in TLV. */
                JC3ApiC3TagValue pair = iterator.next();
                if (pair.getTag() != null)
                {
                    contain += JC3ApiC3Tags.setTag(pair.getTag(), pair.getValue());
                }
                else
                {
                    contain += JC3ApiC3Tags.setTag(pair.getTagStr(), pair.getValue());
                }
                // Each pair is logged as it is composed, before it is known whether its container
                // fits.
                if (logger != null)
                {
                    String message = (pair.getTag() != null) ? "Add " + pair.getTag().toString()
                            : "Add tag " + pair.getTagStr();
                    message += " value `" + pair.getValue() + "'";
                    logger.info(message);
                }
            }

            /* Add container from parent tag. */
            if (newTagValue == null)
            {
                newTagValue = new ArrayList<JC3ApiC3TagValue>();
            }
            newTagValue.add(new JC3ApiC3TagValue(parent, contain));
        }

        /* Set containers. */
        setMultipleTags(cmd, newTagValue, logger, inFfu);
    }


    /**
     * Helper to set multiple tags in FFU.
     * @param cmd : Command
     * @param parent : Parent container tag: will be added at first in container
     * @param tagValue : Tag(s) and value(s) to set
     * @param logger : Logger
     */
    public static void setFFUMultipleTagsContainer(
            JC3ApiC3CmdeExt cmd, JC3ApiC3Tags parent, List<List<JC3ApiC3TagValue>> tagValue,
            Logger logger)
    {
        setMultipleTagsContainer(cmd, parent, tagValue, logger, true);
    }


    /**
     * Helper to set multiple tags in UserData3.
     * @param cmd : Command
     * @param parent : Parent container tag: will be added at first in container
     * @param tagValue : Tag(s) and value(s) to set
     * @param logger : Logger
     */
    public static void setUserData3MultipleTagsContainer(
            JC3ApiC3CmdeExt cmd, JC3ApiC3Tags parent, List<List<JC3ApiC3TagValue>> tagValue,
            Logger logger)
    {
        setMultipleTagsContainer(cmd, parent, tagValue, logger, false);
    }


    /**
     * Gets C3_WORKING_DIRECTORY string in FFU.
     * @return The C3_WORKING_DIRECTORY
     */
    public String getFFUC3WorkingDirectory()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_C3_WORKING_DIRECTORY);
    }


    /**
     * Sets C3_WORKING_DIRECTORY in FFU.
     * @param dir : C3_WORKING_DIRECTORY string
     */
    public void setFFUC3WorkingDirectory(String dir)
    {
        // Despite the FFU name, a value that does not fit in FFU is stored in UserData3, and the
        // result code is not passed back. The same holds for the other FFU setters below.
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_C3_WORKING_DIRECTORY, dir);
    }


    /**
     * Gets TERMINAL_IP_ADDRESS string in FFU.
     * @return The TERMINAL_IP_ADDRESS
     */
    public String getFFUTerminalIpAddress()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_TERMINAL_IP_ADDRESS);
    }


    /**
     * Sets TERMINAL_IP_ADDRESS in FFU.
     * @param address : TERMINAL_IP_ADDRESS string
     * @param port : PORT string
     */
    @Override
    public void setFFUTerminalIpAddress(String address, String port)
    {
        // The address and the port are joined with a colon into one tag value.
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_TERMINAL_IP_ADDRESS, address + ":" + port);
    }


    /**
     * Gets PURCHASE_DETAIL_C string in FFU.
     * @return The PURCHASE_DETAIL_C
     */
    public String getFFUPurchaseDetailC()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_PURCHASE_DETAIL_C);
    }


    /**
     * Sets PURCHASE_DETAIL_C in FFU.
     * @param details : PURCHASE_DETAIL_C string
     */
    public void setFFUPurchaseDetailC(String details)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_PURCHASE_DETAIL_C, details);
    }


    /**
     * Gets PURCHASE_DETAIL_D in FFU.
     * @return The PURCHASE_DETAIL_D
     */
    public String getFFUPurchaseDetailD()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_PURCHASE_DETAIL_D);
    }


    /**
     * Sets PURCHASE_DETAIL_D in FFU.
     * @param detailD : PURCHASE_DETAIL_D string
     */
    public void setFFUPurchaseDetailD(String detailD)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_PURCHASE_DETAIL_D, detailD);
    }


    /**
     * Gets EPAY_TICKET_NUMBER string in FFU.
     * @return The EPAY_TICKET_NUMBER
     */
    public String getFFUePayTicketNumber()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_EPAY_TICKET_NUMBER);
    }


    /**
     * Sets EPAY_TICKET_NUMBER in FFU.
     * @param ticketNumber : EPAY_TICKET_NUMBER string
     */
    public void setFFUePayTicketNumber(String ticketNumber)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_EPAY_TICKET_NUMBER, ticketNumber);
    }


    /**
     * Gets EPAY_TICKET_BARCODE string in FFU.
     * @return The EPAY_TICKET_BARCODE
     */
    public String getFFUePayTicketBarCode()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_EPAY_TICKET_BARCODE);
    }


    /**
     * Sets EPAY_TICKET_BARCODE string in FFU.
     * @param barCode : EPAY_TICKET_BARCODE string
     */
    public void setFFUePayTicketBarCode(String barCode)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_EPAY_TICKET_BARCODE, barCode);
    }


    /**
     * Gets RETAILER_TRANSACTION_REFERENCE string in FFU.
     * @return The RETAILER_TRANSACTION_REFERENCE string
     */
    public String getFFURetailerTransactionReference()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_RETAILER_TRANSACTION_REFERENCE);
    }


    /**
     * Sets RETAILER_TRANSACTION_REFERENCE string in FFU.
     * @param ref : RETAILER_TRANSACTION_REFERENCE string
     */
    public void setFFURetailerTransactionReference(String ref)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_RETAILER_TRANSACTION_REFERENCE, ref);
    }


    /**
     * Gets MAXIMUM_OFFLINE_AMOUNT string in FFU.
     * @return The MAXIMUM_OFFLINE_AMOUNT string
     */
    public String getFFUMaximumOfflineAmount()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_MAXIMUM_OFFLINE_AMOUNT);
    }


    /**
     * Sets MAXIMUM_OFFLINE_AMOUNT string in FFU.
     * @param offlineAmount : MAXIMUM_OFFLINE_AMOUNT string
     */
    public void setFFUMaximumOfflineAmount(String offlineAmount)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_MAXIMUM_OFFLINE_AMOUNT, offlineAmount);
    }


    /**
     * Gets MAXIMUM_OFFLINE_TRANSACTIONS string in FFU.
     * @return The MAXIMUM_OFFLINE_TRANSACTIONS string
     */
    public String getFFUMaximumOfflineTransactions()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_MAXIMUM_OFFLINE_TRANSACTIONS);
    }


    /**
     * Sets MAXIMUM_OFFLINE_TRANSACTIONS string in FFU.
     * @param offlineTransactions : MAXIMUM_OFFLINE_TRANSACTIONS string
     */
    public void setFFUMaximumOfflineTransactions(String offlineTransactions)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_MAXIMUM_OFFLINE_TRANSACTIONS, offlineTransactions);
    }


    /**
     * Gets MAXIMUM_DATABASE_NUMBER_OF_DAYS string in FFU.
     * @return The MAXIMUM_DATABASE_NUMBER_OF_DAYS string
     */
    public String getFFUMaximumDatabaseNumberOfDays()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_MAXIMUM_DATABASE_NUMBER_OF_DAYS);
    }


    /**
     * Sets MAXIMUM_DATABASE_NUMBER_OF_DAYS string in FFU.
     * @param numberOfDays : MAXIMUM_DATABASE_NUMBER_OF_DAYS string
     */
    public void setFFUMaximumDatabaseNumberOfDays(String numberOfDays)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_MAXIMUM_DATABASE_NUMBER_OF_DAYS, numberOfDays);
    }


    /**
     * Gets C3CMDE_APPLICATION_SPECIFIC_TAG string in FFU.
     * @return The C3CMDE_APPLICATION_SPECIFIC_TAG string
     */
    public String getFFUApplicationSpecificTag()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG);
    }


    /**
     * Sets C3CMDE_APPLICATION_SPECIFIC_TAG string in FFU.
     * @param tag : C3CMDE_APPLICATION_SPECIFIC_TAG string
     */
    public void setFFUApplicationSpecificTag(String tag)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG, tag);
    }


    /**
     * Gets CASHBACK_AMOUNT string in FFU.
     * @return The CASHBACK_AMOUNT string
     */
    public String getFFUCashbackAmount()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_CASHBACK_AMOUNT);
    }


    /**
     * Sets CASHBACK_AMOUNT string in FFU.
     * @param amount : CASHBACK_AMOUNT string
     */
    public void setFFUCashbackAmount(String amount)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_CASHBACK_AMOUNT, amount);
    }


    /**
     * Gets SUPPLEMENTARY_AMOUNT string in FFU.
     * @return The SUPPLEMENTARY_AMOUNT string
     */
    public String getFFUSupplementaryAmount()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_SUPPLEMENTARY_AMOUNT);
    }


    /**
     * Sets SUPPLEMENTARY_AMOUNT string in FFU.
     * @param amount : SUPPLEMENTARY_AMOUNT string
     */
    public void setFFUSupplementaryAmount(String amount)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_SUPPLEMENTARY_AMOUNT, amount);
    }


    /**
     * Gets CARDHOLDER_LANGUAGE string in FFU.
     * @return The CARDHOLDER_LANGUAGE string
     */
    public String getFFUCardholderLanguage()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_CARDHOLDER_LANGUAGE);
    }


    /**
     * Sets CARDHOLDER_LANGUAGE string in FFU.
     * @param lang : CARDHOLDER_LANGUAGE string
     */
    public void setFFUCardholderLanguage(String lang)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_CARDHOLDER_LANGUAGE, lang);
    }


    /**
     * Gets PRE_SELECTED_ACQUIRER string in FFU.
     * @return The PRE_SELECTED_ACQUIRER string
     */
    public String getFFUPreselectedAcquirer()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_PRE_SELECTED_ACQUIRER);
    }


    /**
     * Sets PRE_SELECTED_ACQUIRER string in FFU.
     * @param acquirer : PRE_SELECTED_ACQUIRER string
     */
    public void setFFUPreselectedAcquirer(String acquirer)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_PRE_SELECTED_ACQUIRER, acquirer);
    }


    /**
     * Gets CUSTOMER_REFERENCE string in FFU.
     * @return The CUSTOMER_REFERENCE string
     */
    public String getFFUCustomerReference()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_CUSTOMER_REFERENCE);
    }


    /**
     * Sets CUSTOMER_REFERENCE string in FFU.
     * @param reference : CUSTOMER_REFERENCE string
     */
    public void setFFUCustomerReference(String reference)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_CUSTOMER_REFERENCE, reference);
    }


    /**
     * Gets Disable DCC in FFU.
     * @return The Disable DCC
     */
    public String getFFUDisableDCC()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_DISABLE_DCC);
    }


    /**
     * Set Disable DCC in FFU.
     * @param ffuDisableDcc Disable DCC to set
     */
    public void setFFUDisableDCC(String ffuDisableDcc)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_DISABLE_DCC, ffuDisableDcc);
    }


    /**
     * Gets Disable cashback in FFU.
     * @return The Disable cashback
     */
    public String getFFUDisableCashback()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_DISABLE_CASHBACK);
    }


    /**
     * Set Disable cashback in FFU.
     * @param ffuDisableC : Disable cashback to set
     */
    public void setFFUDisableCashback(String ffuDisableC)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_DISABLE_CASHBACK, ffuDisableC);
    }


    /**
     * Gets account verify offline in FFU.
     * @return Account verify offline
     */
    public String getFFUAccountVerifyOffline()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_ACCOUNT_VERIFY_OFFLINE);
    }


    /**
     * Set account verify offline in FFU.
     * @param ffuVerify : Account verify offline to set
     */
    public void setFFUAccountVerifyOffline(String ffuVerify)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_ACCOUNT_VERIFY_OFFLINE, ffuVerify);
    }


    /**
     * Gets PaymentID in FFU.
     * @return PaymentID
     */
    public String getFFUPaymentID()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID);
    }


    /**
     * Sets PaymentID in FFU.
     * @param paymentID : Payment ID
     */
    public void setFFUPaymentID(String paymentID)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID, paymentID);
    }


    /**
     * Gets TEXT_TO_DISPLAY string in FFU.
     * @return The list of TEXT_TO_DISPLAY
     */
    public String[] getFFUTextToDisplay()
    {
        // This returns FFU values followed by UserData3 values, or null when neither area holds
        // the tag.
        return getAllTagValuesFromExtension(JC3ApiC3Tags.C3TAG_TEXT_TO_DISPLAY);
    }


    /**
     * Sets TEXT_TO_DISPLAY in FFU.
     * @param textToDisplay : List of TEXT_TO_DISPLAY to set
     */
    public void setFFUTextToDisplay(String[] textToDisplay)
    {
        // Each element becomes its own TLV with the same tag and is placed independently. An
        // element that fits nowhere is left out without any result, and one that spilled into
        // UserData3 does not stop a later, shorter one from going into FFU. A null array throws
        // NullPointerException.
        for (String text : textToDisplay)
        {
            setTagValueToFFU(JC3ApiC3Tags.C3TAG_TEXT_TO_DISPLAY, text);
        }
    }


    /**
     * Gets TEXT_TO_DISPLAY_CHARSET string in FFU.
     * @return The TEXT_TO_DISPLAY_CHARSET
     */
    public String getFFUTextToDisplayCharset()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_TEXT_TO_DISPLAY_CHARSET);
    }


    /**
     * Sets TEXT_TO_DISPLAY_CHARSET string in FFU.
     * @param charset : TEXT_TO_DISPLAY_CHARSET string
     */
    public void setFFUTextToDisplayCharset(String charset)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_TEXT_TO_DISPLAY_CHARSET, charset);
    }


    /**
     * Gets ISSUER_REFERENCE in FFU.
     * @return The ISSUER_REFERENCE
     */
    public String getFFUIssuerReference()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_ISSUER_REFERENCE);
    }


    /**
     * Sets ISSUER_REFERENCE in FFU.
     * @param issuerReference : ISSUER_REFERENCE to set
     */
    public void setFFUIssuerReference(String issuerReference)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_ISSUER_REFERENCE, issuerReference);
    }


    /**
     * Gets LOYALTY_CUSTOMER_IDENTIFIER in FFU.
     * @return The list of LOYALTY_CUSTOMER_IDENTIFIER
     */
    public String[] getFFULoyaltyCustomerIdentifier()
    {
        return getAllTagValuesFromExtension(JC3ApiC3Tags.C3TAG_LOYALTY_CUSTOMER_IDENTIFIER);
    }


    /**
     * Sets LOYALTY_CUSTOMER_IDENTIFIER in FFU.
     * @param loyaltyCustomerIdentifier : List of LOYALTY_CUSTOMER_IDENTIFIER to set
     */
    public void setFFULoyaltyCustomerIdentifier(String[] loyaltyCustomerIdentifier)
    {
        for (String text : loyaltyCustomerIdentifier)
        {
            setTagValueToFFU(JC3ApiC3Tags.C3TAG_LOYALTY_CUSTOMER_IDENTIFIER, text);
        }
    }


    /**
     * Gets MERCHANT_NUMBER string in FFU.
     * @return The MERCHANT_NUMBER
     */
    public String getFFUMerchantNumber()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_MERCHANT_NUMBER);
    }


    /**
     * Sets MERCHANT_NUMBER in FFU.
     * @param merchantNumber : MERCHANT_NUMBER string
     */
    public void setFFUMerchantNumber(String merchantNumber)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_MERCHANT_NUMBER, merchantNumber);
    }


    /**
     * Gets DONATION_AMOUNT string in FFU.
     * @return The DONATION_AMOUNT
     */
    public String getFFUDonationAmount()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_DONATION_AMOUNT);
    }


    /**
     * Sets DONATION_AMOUNT in FFU.
     * @param donationAmount : DONATION_AMOUNT string
     */
    public void setFFUDonationAmount(String donationAmount)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_DONATION_AMOUNT, donationAmount);
    }


    /**
     * Gets DISABLE_DONATION string in FFU.
     * @return The DISABLE_DONATION
     */
    public String getFFUDisableDonation()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_DISABLE_DONATION);
    }


    /**
     * Sets DISABLE_DONATION in FFU.
     * @param disableDonation : DISABLE_DONATION string
     */
    public void setFFUDisableDonation(String disableDonation)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_DISABLE_DONATION, disableDonation);
    }


    /**
     * Gets HOME_DELIVERY_REFERENCE string in FFU.
     * @return The HOME_DELIVERY_REFERENCE
     */
    public String getFFUHomeDeliveryReference()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_HOME_DELIVERY_REFERENCE);
    }


    /**
     * Sets HOME_DELIVERY_REFERENCE in FFU.
     * @param homeDeliveryReference : HOME_DELIVERY_REFERENCE string
     */
    public void setFFUHomeDeliveryReference(String homeDeliveryReference)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_HOME_DELIVERY_REFERENCE, homeDeliveryReference);
    }


    /**
     * Gets MESSAGE_STEP string in FFU.
     * @return The MESSAGE_STEP
     */
    public String getFFUMessageStep()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_MESSAGE_STEP);
    }


    /**
     * Sets MESSAGE_STEP in FFU.
     * @param messageStep : MESSAGE_STEP string
     */
    public void setFFUMessageStep(String messageStep)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_MESSAGE_STEP, messageStep);
    }


    /**
     * Gets DEBIT_CARD_ONLY string in FFU.
     * @return The DEBIT_CARD_ONLY
     */
    public String getFFUDebitCardOnly()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_DEBIT_CARD_ONLY);
    }


    /**
     * Sets DEBIT_CARD_ONLY in FFU.
     * @param debitCardOnly : DEBIT_CARD_ONLY string
     */
    public void setFFUDebitCardOnly(String debitCardOnly)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_DEBIT_CARD_ONLY, debitCardOnly);
    }


    /**
     * Gets DISABLE_CONTACTLESS string in FFU.
     * @return The DISABLE_CONTACTLESS
     */
    public String getFFUDisableContactless()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_DISABLE_CONTACTLESS);
    }


    /**
     * Sets DISABLE_CONTACTLESS in FFU.
     * @param disableContactless : DISABLE_CONTACTLESS string
     */
    public void setFFUDisableContactless(String disableContactless)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_DISABLE_CONTACTLESS, disableContactless);
    }


    /**
     * Gets EAN13 string in FFU.
     * @return The EAN13
     */
    public String getFFUEAN13()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_EAN13);
    }


    /**
     * Sets EAN13 in FFU.
     * @param ean13 : EAN13 string
     */
    public void setFFUEAN13(String ean13)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_EAN13, ean13);
    }


    /**
     * Gets EAN128 string in FFU.
     * @return The EAN128
     */
    public String getFFUEAN128()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_EAN128);
    }


    /**
     * Sets EAN128 in FFU.
     * @param ean128 : EAN128 string
     */
    public void setFFUEAN128(String ean128)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_EAN128, ean128);
    }


    /**
     * Gets FINAL_SELECT_RESPONSE_TAGS in FFU.
     * @return The FINAL_SELECT_RESPONSE_TAGS
     */
    public String[] getFFUFinalSelectResponseTags()
    {
        return getAllTagValuesFromExtension(JC3ApiC3Tags.C3TAG_FINAL_SELECT_RESPONSE_TAGS);
    }


    /**
     * Sets FINAL_SELECT_RESPONSE_TAGS in FFU.
     * @param finalSelectResponseTags : List of FINAL_SELECT_RESPONSE_TAGS to set
     */
    public void setFFUFinalSelectResponseTags(String[] finalSelectResponseTags)
    {
        for (String text : finalSelectResponseTags)
        {
            setTagValueToFFU(JC3ApiC3Tags.C3TAG_FINAL_SELECT_RESPONSE_TAGS, text);
        }
    }


    /**
     * Gets FINAL_SELECT_RESPONSE_TAG_CONDITION in FFU.
     * @return The FINAL_SELECT_RESPONSE_TAG_CONDITION
     */
    public String[] getFFUFinalSelectResponseTagCondition()
    {
        return getAllTagValuesFromExtension(JC3ApiC3Tags.C3TAG_FINAL_SELECT_RESPONSE_TAG_CONDITION);
    }


    /**
     * Sets FINAL_SELECT_RESPONSE_TAG_CONDITION in FFU.
     * @param finalSelectResponseTagCondition : List of FINAL_SELECT_RESPONSE_TAG_CONDITION to set
     */
    public void setFFUFinalSelectResponseTagCondition(String[] finalSelectResponseTagCondition)
    {
        for (String text : finalSelectResponseTagCondition)
        {
            setTagValueToFFU(
                    JC3ApiC3Tags.C3TAG_FINAL_SELECT_RESPONSE_TAG_CONDITION, text);
        }
    }


    /**
     * Gets LOYALTY_USE_CASE in FFU.
     * @return The LOYALTY_USE_CASE
     */
    public String getFFULoyaltyUseCase()
    {
        return getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_LOYALTY_USE_CASE);
    }


    /**
     * Sets LOYALTY_USE_CASE in FFU.
     * @param loyaltyUseCase : LOYALTY_USE_CASE to set
     */
    public void setFFULoyaltyUseCase(String loyaltyUseCase)
    {
        setTagValueToFFU(JC3ApiC3Tags.C3TAG_LOYALTY_USE_CASE, loyaltyUseCase);
    }


    /**
     * Get size of C3 command.
     * @return The size of C3 command (in bytes)
     */
    @Override
    protected int getC3CmdeSize()
    {
        // This matches the extended layout: FFU2 starts at 897 and is 127 long, and 897 + 127 =
        // 1024.
        return 1024;
    }


    /** C3CmdeExtended: FFU codes. */
    protected enum SetTLVErrorCodes {

        /** C3CmdeExtended: set tag in FFU. */
        SET_IN_FFU,

        /** C3CmdeExtended: set tag in UserData3. */
        SET_IN_UD3,

        /** C3CmdeExtended: not set tag (no space). */
        NOT_SET_NO_SPACE
    };
}
