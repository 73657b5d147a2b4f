package com.alnolix.fr.jc3api;

/**
 * The find methods in these enums return null rather than throwing when nothing matches, so
 * callers have to check the result.
 */
public interface JC3ApiConstants {

  /**
   * Folders type definitions
   * @category MainFolderType
   */
  static public enum C3FolderTypes
  {
    /**
     * A value starting with a space matches NONE, so a blank field is reported as NONE rather than
     * null. Codes must stay unique here, as findType returns the first declared match and a
     * duplicate would never be reached.
     */
    C3_FOLDERTYPE_NONE          (" ", "NONE"),                   // 0x20
    C3_FOLDERTYPE_OPEN          ("1", "OPEN"),                   // 0x31
    C3_FOLDERTYPE_CLOSE         ("3", "CLOSE"),                  // 0x33
    C3_FOLDERTYPE_UPDATE        ("6", "UPDATE"),                 // 0x36
    C3_FOLDERTYPE_QUERY         ("8", "QUERY"),                  // 0x38
    C3_FOLDERTYPE_TOPUP         ("9", "TOPUP"),                  // 0x39
    C3_FOLDERTYPE_TRANSACTION   ("T", "TRANSACTION"),            // 0x54
    C3_FOLDERTYPE_RECORDING     ("R", "RECORDING");              // 0x52

    private String folderType_;
    private String label_;

    C3FolderTypes(
      String folderType, String label
    )
    {
      this.folderType_ = folderType;
      this.label_      = label;
    }

    public String getFolderType() 
    {
      return folderType_; 
    }

    public String getLabel() 
    {
      return label_; 
    }

    /**
     * Returns the first constant, in declaration order, whose code is a prefix of value; all codes
     * are one character, so only the leading character decides and "T01" gives TRANSACTION. A null
     * or empty value, or an unlisted first character, gives null, and the comparison is
     * case-sensitive, so "t" does not match.
     */
    public static C3FolderTypes findType (String value)
    {
      if (value == null)
        return null;

      for (C3FolderTypes x : C3FolderTypes.values())
      {
        String type = x.getFolderType();
        // get the first bytes of data
        if (value.length() >= type.length() && type.equals(value.substring (0, type.length())))
        {
          return x;
        }
      }
      return null;
    }
  }

  /**
   * Meal vouchers type definitions (ASCII values)
   */
  static public enum C3MealVouchers
  {
    /**
     * Digits and lowercase letters are distinct codes; each must stay unique within this enum,
     * since findMealVoucher returns the first declared match.
     */
    C3_MEALVOUCHER_NONE                    (" ", "NONE"),                   // 0x20
    C3_MEALVOUCHER_CHEQUE_DEJEUNER_CNS     ("1", "CHEQUE DEJEUNER (CONECS)"),// 0x31
    C3_MEALVOUCHER_EDENRED                 ("2", "EDENRED"),                // 0x32
    C3_MEALVOUCHER_NATIXIS                 ("3", "NATIXIS"),                // 0x33
    C3_MEALVOUCHER_SODEXO                  ("4", "SODEXO"),                 // 0x34
    C3_MEALVOUCHER_CHEQUE_DEJEUNER_TRD     ("5", "CHEQUE DEJEUNER (TRD)"),  // 0x35
    C3_MEALVOUCHER_MONIZZE                 ("6", "MONIZZE"),                // 0x36
    C3_MEALVOUCHER_CALLIO                  ("7", "CALLIO"),                 // 0x37
    C3_MEALVOUCHER_GASTRO                  ("8", "GASTRO"),                 // 0x38
    C3_MEALVOUCHER_GASTRO_PAYPASS          ("9", "GASTRO PAYPASS"),         // 0x39
    C3_MEALVOUCHER_MONEO_RESTO_TRD         ("a", "MONEO RESTO (TRD)"),      // 0x61
    C3_MEALVOUCHER_MONETICO_TRD            ("b", "MONETICO (TRD)"),         // 0x62
    C3_MEALVOUCHER_DIGIBON_TRD             ("c", "DIGIBON (TRD)"),          // 0x63
    C3_MEALVOUCHER_UP                      ("d", "UP"),                     // 0x64
    C3_MEALVOUCHER_LUNCHR_TRD              ("j", "LUNCHR (TRD)"),
    C3_MEALVOUCHER_WORKLIFE_TRD            ("o", "WORKLIFE (TRD)"),
    C3_MEALVOUCHER_WEDOOFOOD_TRD           ("w", "WEDOOFOOD (TRD)");

    private String mealVoucher_;
    private String label_;

    C3MealVouchers(
      String mealVoucher, String label
    )
    {
      this.mealVoucher_ = mealVoucher;
      this.label_       = label;
    }

    public String getMealVoucher() 
    {
      return mealVoucher_; 
    }

    public String getLabel() 
    {
      return label_; 
    }

    /**
     * Same prefix rule as findType: "a" gives MONEO RESTO (TRD) while "A" gives null, and "1"
     * gives the CONECS cheque dejeuner code, not the TRD one, which is "5".
     */
    public static C3MealVouchers findMealVoucher (String value)
    {
      if (value == null)
        return null;

      for (C3MealVouchers x : C3MealVouchers.values())
      {
        String type = x.getMealVoucher();
        // get the first bytes of data
        if (value.length() >= type.length() && type.equals(value.substring (0, type.length())))
        {
          return x;
        }
      }
      return null;
    }
  }

  /**
   * Card sub types for PAS
   * @category CardSubType
   */
  static public enum C3CardSubTypesPAS
  {
    /**
     * "h" and "i" are also used by C3CardSubTypesCPA for other schemes, so these values only mean
     * something together with the PAS card type.
     */
    C3_CARDSUBTYPE_VISA_CARREFOUR          ("h", "VISA CARREFOUR"),         // 0x68
    C3_CARDSUBTYPE_FLEX_2                  ("i", "FLEX-2 (VISA CARREFOUR PRE-PAID)");// 0x69

    private String cardSubType_;
    private String label_;

    C3CardSubTypesPAS(
      String cardSubType, String label
    )
    {
      this.cardSubType_ = cardSubType;
      this.label_       = label;
    }

    public String getCardSubType() 
    {
      return cardSubType_; 
    }

    public String getLabel() 
    {
      return label_; 
    }
  }

  /**
   * Card sub types for CPA
   * @category CardSubType
   */
  static public enum C3CardSubTypesCPA
  {
    /**
     * These codes overlap the PAS table ("h" and "i") and the meal voucher table ("9", "d"); a
     * code alone never identifies a sub type, the card type has to be read with it.
     */
    C3_CARDSUBTYPE_FIN_DOMESTIC            ("9", "FIN DOMESTIC"),           // 0x39
    C3_CARDSUBTYPE_VISA                    ("d", "VISA"),                   // 0x64
    C3_CARDSUBTYPE_MASTERCARD              ("e", "MASTERCARD"),             // 0x65
    C3_CARDSUBTYPE_MAESTRO                 ("f", "MAESTRO"),                // 0x66
    C3_CARDSUBTYPE_BANCONTACT              ("g", "BANCONTACT"),             // 0x67
    C3_CARDSUBTYPE_PAGOBANCOMAT            ("h", "PAGOBANCOMAT"),           // 0x68
    C3_CARDSUBTYPE_DINERS                  ("i", "DINERS"),                 // 0x69
    C3_CARDSUBTYPE_CUP                     ("k", "CUP"),                    // 0x6B
    C3_CARDSUBTYPE_AMEX                    ("l", "AMEX"),                   // 0x6C
    C3_CARDSUBTYPE_CB                      ("m", "CB FRANCE"),
    C3_CARDSUBTYPE_VISA_DEBIT              ("n", "VISA DEBIT"),             // 0x6E
    C3_CARDSUBTYPE_JCB                     ("p", "JCB");                    // 0x70

    private String cardSubType_;
    private String label_;

    C3CardSubTypesCPA(
      String cardSubType, String label
    )
    {
      this.cardSubType_ = cardSubType;
      this.label_       = label;
    }

    public String getCardSubType() 
    {
      return cardSubType_; 
    }

    public String getLabel() 
    {
      return label_; 
    }
  }

   /**
    * Card sub types, each one associated with the
    * (card type, card sub type) pairs that identify it.
    * @category CardSubType
    */
   static public enum C3CardSubTypes
  {
    /**
     * Declared first, so for EMV and SSC the code "1" resolves here before any later constant
     * could claim it.
     */
    C3_CARDSUBTYPE_CBTEST                  (new JC3ApiConstants.Pair[] {JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_EMV, "1"), JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_SSC, "1")} , "CB TEST"),

// the same meal voucher value for all types of card (EMV, SSC, CPA, PAS, CNS and CNX)
    C3_CARDSUBTYPE_EDENRED                 (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_EMV  , C3MealVouchers.C3_MEALVOUCHER_EDENRED.getMealVoucher()), 
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_SSC  , C3MealVouchers.C3_MEALVOUCHER_EDENRED.getMealVoucher()), 
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3MealVouchers.C3_MEALVOUCHER_EDENRED.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_PAS  , C3MealVouchers.C3_MEALVOUCHER_EDENRED.getMealVoucher()), 
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CNS  , C3MealVouchers.C3_MEALVOUCHER_EDENRED.getMealVoucher()), 
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CNX  , C3MealVouchers.C3_MEALVOUCHER_EDENRED.getMealVoucher()) 
      }, "EDENRED"),

    C3_CARDSUBTYPE_NATIXIS                 (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_EMV  , C3MealVouchers.C3_MEALVOUCHER_NATIXIS.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_SSC  , C3MealVouchers.C3_MEALVOUCHER_NATIXIS.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3MealVouchers.C3_MEALVOUCHER_NATIXIS.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_PAS  , C3MealVouchers.C3_MEALVOUCHER_NATIXIS.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CNS  , C3MealVouchers.C3_MEALVOUCHER_NATIXIS.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CNX  , C3MealVouchers.C3_MEALVOUCHER_NATIXIS.getMealVoucher())
      }, "NATIXIS"),

    C3_CARDSUBTYPE_SODEXO                  (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_EMV  , C3MealVouchers.C3_MEALVOUCHER_SODEXO.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_SSC  , C3MealVouchers.C3_MEALVOUCHER_SODEXO.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3MealVouchers.C3_MEALVOUCHER_SODEXO.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_PAS  , C3MealVouchers.C3_MEALVOUCHER_SODEXO.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CNS  , C3MealVouchers.C3_MEALVOUCHER_SODEXO.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CNX  , C3MealVouchers.C3_MEALVOUCHER_SODEXO.getMealVoucher())
      }, "SODEXO"),

// TRD value, except for CNS/CNX which use the CONECS value
    C3_CARDSUBTYPE_CHEQUE_DEJEUNER         (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_EMV  , C3MealVouchers.C3_MEALVOUCHER_CHEQUE_DEJEUNER_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_SSC  , C3MealVouchers.C3_MEALVOUCHER_CHEQUE_DEJEUNER_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3MealVouchers.C3_MEALVOUCHER_CHEQUE_DEJEUNER_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_PAS  , C3MealVouchers.C3_MEALVOUCHER_CHEQUE_DEJEUNER_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CNS  , C3MealVouchers.C3_MEALVOUCHER_CHEQUE_DEJEUNER_CNS.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CNX  , C3MealVouchers.C3_MEALVOUCHER_CHEQUE_DEJEUNER_CNS.getMealVoucher())
      }, "CHEQUE DEJEUNER"),

// EMV, SSC and CPA card sub types (ASCII format) 
    C3_CARDSUBTYPE_MONEO_RESTO             (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_EMV  , C3MealVouchers.C3_MEALVOUCHER_MONEO_RESTO_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_SSC  , C3MealVouchers.C3_MEALVOUCHER_MONEO_RESTO_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3MealVouchers.C3_MEALVOUCHER_MONEO_RESTO_TRD.getMealVoucher())
      }, "MONEO RESTO"),

    /**
     * Like MONEO RESTO, only EMV, SSC and CPA are listed, so a PAS card carrying "b" finds no sub
     * type.
     */
    C3_CARDSUBTYPE_MONETICO                (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_EMV  , C3MealVouchers.C3_MEALVOUCHER_MONETICO_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_SSC  , C3MealVouchers.C3_MEALVOUCHER_MONETICO_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3MealVouchers.C3_MEALVOUCHER_MONETICO_TRD.getMealVoucher())
      }, "MONETICO"),

    C3_CARDSUBTYPE_DIGIBON                 (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_EMV  , C3MealVouchers.C3_MEALVOUCHER_DIGIBON_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_SSC  , C3MealVouchers.C3_MEALVOUCHER_DIGIBON_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3MealVouchers.C3_MEALVOUCHER_DIGIBON_TRD.getMealVoucher())
      }, "DIGIBON"),

    C3_CARDSUBTYPE_LUNCHR                  (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_EMV  , C3MealVouchers.C3_MEALVOUCHER_LUNCHR_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_SSC  , C3MealVouchers.C3_MEALVOUCHER_LUNCHR_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3MealVouchers.C3_MEALVOUCHER_LUNCHR_TRD.getMealVoucher())
      }, "LUNCHR"),

    C3_CARDSUBTYPE_WORKLIFE                (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_EMV  , C3MealVouchers.C3_MEALVOUCHER_WORKLIFE_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_SSC  , C3MealVouchers.C3_MEALVOUCHER_WORKLIFE_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3MealVouchers.C3_MEALVOUCHER_WORKLIFE_TRD.getMealVoucher())
      }, "WORKLIFE"),

    C3_CARDSUBTYPE_WEDOOFOOD               (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_EMV  , C3MealVouchers.C3_MEALVOUCHER_WEDOOFOOD_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_SSC  , C3MealVouchers.C3_MEALVOUCHER_WEDOOFOOD_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3MealVouchers.C3_MEALVOUCHER_WEDOOFOOD_TRD.getMealVoucher())
      }, "WEDOOFOOD"),

// CPA only card sub types
    C3_CARDSUBTYPE_FIN_DOMESTIC            (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3CardSubTypesCPA.C3_CARDSUBTYPE_FIN_DOMESTIC.getCardSubType())}, "FIN DOMESTIC"),

    C3_CARDSUBTYPE_VISA                    (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3CardSubTypesCPA.C3_CARDSUBTYPE_VISA.getCardSubType())}, "VISA"),

    C3_CARDSUBTYPE_MASTERCARD             (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3CardSubTypesCPA.C3_CARDSUBTYPE_MASTERCARD.getCardSubType())}, "MASTERCARD"),

    C3_CARDSUBTYPE_MAESTRO                 (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3CardSubTypesCPA.C3_CARDSUBTYPE_MAESTRO.getCardSubType())}, "MAESTRO"),

    C3_CARDSUBTYPE_BANCONTACT              (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3CardSubTypesCPA.C3_CARDSUBTYPE_BANCONTACT.getCardSubType())}, "BANCONTACT"),

    C3_CARDSUBTYPE_PAGOBANCOMAT            (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3CardSubTypesCPA.C3_CARDSUBTYPE_PAGOBANCOMAT.getCardSubType())}, "PAGOBANCOMAT"),

    C3_CARDSUBTYPE_DINERS                  (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3CardSubTypesCPA.C3_CARDSUBTYPE_DINERS.getCardSubType())}, "DINERS"),

    C3_CARDSUBTYPE_CUP                     (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3CardSubTypesCPA.C3_CARDSUBTYPE_CUP.getCardSubType())}, "CUP"),

    C3_CARDSUBTYPE_AMEX                    (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3CardSubTypesCPA.C3_CARDSUBTYPE_AMEX.getCardSubType())}, "AMEX"),

    C3_CARDSUBTYPE_CB                      (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3CardSubTypesCPA.C3_CARDSUBTYPE_CB.getCardSubType())}, "CB FRANCE"),

    C3_CARDSUBTYPE_VISA_DEBIT                (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3CardSubTypesCPA.C3_CARDSUBTYPE_VISA_DEBIT.getCardSubType())}, "VISA DEBIT"),

    C3_CARDSUBTYPE_JCB                     (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3CardSubTypesCPA.C3_CARDSUBTYPE_JCB.getCardSubType())}, "JCB"),

// PAS only card sub types
    C3_CARDSUBTYPE_VISA_CARREFOUR          (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_PAS  , C3CardSubTypesPAS.C3_CARDSUBTYPE_VISA_CARREFOUR.getCardSubType())}, "VISA CARREFOUR"),

    C3_CARDSUBTYPE_FLEX_2                  (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_PAS  , C3CardSubTypesPAS.C3_CARDSUBTYPE_FLEX_2.getCardSubType())}, "FLEX-2 (VISA CARREFOUR PRE-PAID)"),

    C3_CARDSUBTYPE_MONIZZE                 (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_PAS  , C3MealVouchers.C3_MEALVOUCHER_MONIZZE.getMealVoucher())}, "MONIZZE"),

    C3_CARDSUBTYPE_CALLIO                  (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_PAS  , C3MealVouchers.C3_MEALVOUCHER_CALLIO.getMealVoucher())}, "CALLIO"),

    C3_CARDSUBTYPE_GASTRO                  (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_PAS  , C3MealVouchers.C3_MEALVOUCHER_GASTRO.getMealVoucher())}, "GASTRO"),

    C3_CARDSUBTYPE_GASTRO_PAYPASS          (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_PAS  , C3MealVouchers.C3_MEALVOUCHER_GASTRO_PAYPASS.getMealVoucher())}, "GASTRO PAYPASS"),

    C3_CARDSUBTYPE_UP                      (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_PAS  , C3MealVouchers.C3_MEALVOUCHER_UP.getMealVoucher())}, "UP"),

    /**
     * This is the only constant keyed on ACP and ACE; it shares "1" with CB TEST and the CONECS
     * cheque dejeuner, and only the card type tells them apart.
     */
    C3_CARDSUBTYPE_ONEY                    (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_ACP  , "1"),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_ACE  , "1")}, "ONEY CARD");

    /**
     * Each pair is a card type plus the sub-type code expected for it; one constant may list
     * several card types with the same or different codes.
     */
    private Pair[] pairs_;
  private String label_;

    /**
     * The array is kept as given; its order only matters within this constant, since
     * findCardSubType walks it element by element.
     */
    C3CardSubTypes(
    Pair[] pairs, String label
    )
  {
    this.pairs_ = pairs;
      this.label_ = label;
  }

    public Pair[] getPairs()
  {
      return pairs_;
  }

  public String getLabel() 
  {
    return label_; 
  }

    public static JC3ApiConstants.C3CardSubTypes findCardSubType (String cardType, String ssCarte)
    {
      // Null is rejected before c3FieldEmpty is called, and either argument failing these checks
      // returns null without trying any match.
      if (cardType == null || JC3ApiUtils.c3FieldEmpty(cardType) ||
          ssCarte == null || JC3ApiUtils.c3FieldEmpty(ssCarte))
        return null;

      // Constants are tried in declaration order and the first pair matching both codes wins, so
      // moving a constant can change the result. For card type EMV with sub type "1", CB TEST is
      // returned because it is declared before every other EMV pair; CHEQUE DEJEUNER only answers
      // "1" for CNS and CNX.
      for (C3CardSubTypes x : C3CardSubTypes.values())
      {
        for (JC3ApiConstants.Pair pair : x.getPairs())
        {
          // Both codes are compared as prefixes, so trailing characters in cardType or ssCarte are
          // ignored and a sub type "d7" still matches "d".
          String ct = pair.cardType_.getCardType();
          String sc = pair.ssCarte_;
          // get the first bytes of data
          if (cardType.length() >= ct.length() && 
              ct.equals(cardType.substring (0, ct.length())))
          {
            // The sub-type code is only checked once the card type has matched, which is what lets
            // one code mean different things: with card type CPA, "d" gives VISA and "9" gives FIN
            // DOMESTIC, while with PAS the same "d" gives UP and "9" gives GASTRO PAYPASS.
            if (ssCarte.length() >= sc.length() && 
                sc.equals(ssCarte.substring (0, sc.length())))
            {
              return x;
            }
          }
        }
      }
      // Null also covers a known card type whose code has no pair, for example card type CNS with
      // "5", since the TRD cheque dejeuner code is only listed for EMV, SSC, CPA and PAS.
      return null;
    }
  }

  /**
   * Binds one card type to one sub-type code; instances are only built through create, and the
   * fields are read directly by findCardSubType.
   */
  static class Pair
  {
    C3CardTypes cardType_;
    String      ssCarte_;
  private Pair(C3CardTypes cType, String ss) {
    this.cardType_ = cType;
    this.ssCarte_ = ss;
  }
  static Pair create(C3CardTypes c, String ss) 
  {
    return new Pair(c,ss);
  }
  }

}
