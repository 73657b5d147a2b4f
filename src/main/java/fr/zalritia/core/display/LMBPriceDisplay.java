/*
 * Turns BigDecimal amounts into display strings with a currency marker, and turns such strings
 * back into numbers. Most overloads only fill in defaults, either the terminal currency from
 * DeviseHolder or the one from LMBDevise.getCurrentDevise(), plus a decimal count, before they
 * reach getDisplayableSimplePrice. That method rounds half-up and passes the plain digits to
 * LMBNumberDisplay for separator formatting. The marker then goes before or after the number
 * according to abrevIsAfterPrice, with an optional single space. Parsing runs the other way:
 * unformat strips markers and spaces, LMBNumberDisplay.unformat normalises the number, and a
 * failed BigDecimal conversion gives zero.
 */
package fr.zalritia.core.display;

import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

public class LMBPriceDisplay {
	/**
	 * This separator is put between amount and currency marker only when a space is requested.
	 */
	private static final String SPACE = " ";

	public static String getDisplayableTextDevise() {
	    return getDisplayableTextDevise(DeviseHolder.getInstance().getCurrentTerminalDevise());
    }

    public static String getDisplayableTextDevise(LMBDevise devise){
		// Returns the currency's symbol field, and devise must be non-null, whereas
		// getDisplayableSymboleDevise returns an empty string for null.
		return devise.getSymbole();
	}

	public static String getDisplayableSymboleDevise() {
	    return getDisplayableSymboleDevise(DeviseHolder.getInstance().getCurrentTerminalDevise());
    }

	public static String getDisplayableSymboleDevise(LMBDevise devise){
        // Returns the abbreviation field, not the symbol. A null devise gives an empty string, so
        // callers can still concatenate the result.
        return devise != null ? devise.getAbrev() : "";
	}

    public static String getDisplayableAbrevDevise(LMBDevise devise){
        return devise.getSymbole();
    }

	public static String getDisplayablePriceWithTextDevise(BigDecimal value){
		return getDisplayablePriceWithTextDevise(value, DeviseHolder.getInstance().getCurrentTerminalDevise());
	}

	public static String getDisplayablePriceWithTextDevise(BigDecimal value, LMBDevise currentDevise){
        // The amount is rounded to the currency's decimals, then joined to the symbol by a space
        // in every case, in the order abrevIsAfterPrice gives.
        String price = getDisplayableSimplePrice(value, currentDevise.getNbDecimals());
		String textDevise = getDisplayableTextDevise(currentDevise);
        if(currentDevise.abrevIsAfterPrice()){
            return price+" "+textDevise;
        }
        return textDevise+" "+price;
	}
	
	public static String getDisplayablePrice(BigDecimal valeur){
        // The scale comes from DeviseHolder.getNbDeviseDecimals(), and no currency marker is
        // added.
        return  getDisplayableSimplePrice(valeur, DeviseHolder.getNbDeviseDecimals());
	}

	public static String getDisplayablePrice(String value, boolean format) {
		// The string goes through getPriceValueFrom first, so blank or non-numeric input displays
		// as zero.
		return getDisplayablePrice(getPriceValueFrom(value), format);
	}

	public static String getDisplayablePrice(BigDecimal valeur, boolean format){
		if(format){
			// With format set, the decimals come from the terminal currency through the devise
			// overload; otherwise they come from DeviseHolder.getNbDeviseDecimals().
			return  getDisplayablePriceWithDevise(valeur);
		}
        return getDisplayableSimplePrice(valeur, DeviseHolder.getNbDeviseDecimals());
	}

	public static String getDisplayablePrice(BigDecimal valeur, boolean format, int nbAfterComma){
        if(format){
            return  getDisplayablePriceWithDevise(valeur, nbAfterComma);
        }
		return getDisplayableSimplePrice(valeur, nbAfterComma);
	}

	public static String getDisplayablePriceWithDevise(BigDecimal valeur){
		return getDisplayablePriceWithDevise(valeur, DeviseHolder.getInstance().getCurrentTerminalDevise());
	}

	public static String getDisplayablePriceWithDevise(BigDecimal valeur, int nbAfterComma){
		return getDisplayablePriceWithDevise(valeur, DeviseHolder.getInstance().getCurrentTerminalDevise(), nbAfterComma);
	}
	
	public static String getDisplayablePriceWithDevise(BigDecimal valeur, LMBDevise devise){
        return getDisplayablePriceWithDevise(valeur, true, devise);
	}

    public static String getDisplayablePriceWithDevise(BigDecimal valeur, LMBDevise devise, int nbAfterComma){
        return getDisplayablePriceWithDevise(valeur, true, devise, nbAfterComma);
    }

    public static String getDisplayablePriceWithDevise(BigDecimal valeur, boolean space){
        // This overload and the String-only one below use LMBDevise.getCurrentDevise(), not the
        // DeviseHolder terminal currency that most other overloads use.
        return getDisplayablePriceWithDevise(valeur, LMBDevise.getCurrentDevise(), space);
    }

    public static String getDisplayablePriceWithDevise(BigDecimal valeur, LMBDevise devise, boolean space){
        // Only reorders the arguments to reach the (valeur, space, devise) overload.
        return getDisplayablePriceWithDevise(valeur, space, devise);
    }

	public static String getDisplayablePriceWithDevise(BigDecimal valeur, boolean space, LMBDevise devise){
		// A null amount returns null, not an empty string, so the null reaches the caller.
		if(valeur == null){
			return null;
		}
		
		// devise must be non-null here because its decimal count is read before the marker is
		// placed.
		final String price = getDisplayableSimplePrice(valeur, devise.getNbDecimals());
		return getDisplayablePriceWithDevise(price, devise, space);
	}

    public static String getDisplayablePriceWithDevise(BigDecimal valeur, boolean space, LMBDevise devise, int nbAfterComma){
        if(valeur == null){
            return null;
        }

        final String price = getDisplayableSimplePrice(valeur, nbAfterComma);
        return getDisplayablePriceWithDevise(price, devise, space);
    }
	
	public static String getDisplayablePriceWithDevise(String price){
		return getDisplayablePriceWithDevise(price, LMBDevise.getCurrentDevise(), true);
	}

	public static String getDisplayablePriceWithDevise(String price, LMBDevise devise, boolean space){
		// A null devise gives an empty marker and takes the prefix branch, so with space set the
		// result is one space followed by the price.
		String abrev = getDisplayableSymboleDevise(devise);
		
		StringBuilder builder = new StringBuilder();
		
		// Example: price "12.50", space true and a currency whose abbreviation follows the price
		// give "12.50", a space, then the abbreviation; with space false they are joined directly.
		if(devise != null && devise.abrevIsAfterPrice()) {
			builder.append(price);
			
			if(space){
				builder.append(SPACE);
			}
			
			builder.append(abrev);
		}else {
			builder.append(abrev);
			
			if(space){
				builder.append(SPACE);
			}
			
			builder.append(price);
		}
		return builder.toString();
	}
	
	public static String getDisplayablePriceWithSymboleDevise(BigDecimal price){
		return getDisplayablePriceWithSymboleDevise(price, DeviseHolder.getInstance().getCurrentTerminalDevise());
	}

	public static String getDisplayablePriceWithSymboleDevise(BigDecimal price, LMBDevise currentDevise){
        return getDisplayablePriceWithSymboleDevise(price, true, currentDevise);
	}

    public static String getDisplayablePriceWithSymboleDevise(BigDecimal price, int nbAfterComma){
        return getDisplayablePriceWithSymboleDevise(price, nbAfterComma, true, DeviseHolder.getInstance().getCurrentTerminalDevise());
    }

	public static String getDisplayablePriceWithSymboleDevise(BigDecimal price, boolean space, LMBDevise devise){
		// -1 is a sentinel that means: use the currency's own decimal count.
		return getDisplayablePriceWithSymboleDevise(price, -1, space, devise);
	}

	public static String getDisplayablePriceWithSymboleDevise(BigDecimal price, int nbAfterComma, boolean space, LMBDevise devise){
		if(price == null){
			return null;
		}
        // Any other value is used as given, so nbAfterComma 3 keeps three decimals even for a
        // two-decimal currency.
        if(nbAfterComma == -1){
            nbAfterComma = devise.getNbDecimals();
        }
        final String displayPrice = getDisplayableSimplePrice(price, nbAfterComma);
		final String abrev = getDisplayableSymboleDevise(devise);

        StringBuilder builder = new StringBuilder();

        // The placement rule is the same as in the String overload, but devise is read directly
        // here, so it must be non-null.
        if(devise.abrevIsAfterPrice()){
            builder.append(displayPrice);

            if(space){
                builder.append(SPACE);
            }

            builder.append(abrev);
        }else{
            builder.append(abrev);

            if(space){
                builder.append(SPACE);
            }

            builder.append(displayPrice);
        }

		return builder.toString();
	}

	public static String unformat(String value){
		return unformat(value, DeviseHolder.getInstance().getCurrentTerminalDevise());
	}

	public static String unformat(String value, LMBDevise devise){
		String deviseText = getDisplayableTextDevise();
		String deviseSymbol = getDisplayableSymboleDevise(devise);
		if(deviseText != null){
			value = value.replace(deviseText,"");
		}
		value = value.replace(deviseSymbol,"");
		// Plain spaces are removed only after the currency markers, so a marker that contains a
		// space is still found and removed whole.
		value = value.replace(" ","");
		
		return LMBNumberDisplay.unformat(value);
	}

	public static BigDecimal getPriceValueFrom(String value) {
		return getPriceValueFrom(value, DeviseHolder.getInstance().getCurrentTerminalDevise());
	}

	public static BigDecimal getPriceValueFrom(String value, LMBDevise devise) {
		// Null, empty or whitespace-only input returns zero at once, without unformatting.
		if(StringUtils.isBlank(value)){
			return new BigDecimal(0);
		}else{
		    value = unformat(value, devise);
			try {
				return new BigDecimal(value);
			}catch(java.lang.NumberFormatException e){
				return BigDecimal.ZERO;
			}
		}		
	}

	public static String getDisplayablePriceFrom(String value) {
		return getDisplayablePriceFrom(value, true);
	}

	public static String getDisplayablePriceFrom(String value, boolean withDevise) {
		return getDisplayablePriceFrom(value, withDevise, DeviseHolder.getInstance().getCurrentTerminalDevise());
	}
	
	public static String getDisplayablePriceFrom(String value, boolean withDevise, LMBDevise devise) {
		value = LMBPriceDisplay.unformat(value, devise);
		
		// A value that is blank after stripping becomes "0" before conversion, so an input holding
		// only a currency marker displays as zero.
		BigDecimal val = GetterUtil.getBigDecimal(StringUtils.isBlank(value) ? "0" : value);
		if(withDevise) {
			return LMBPriceDisplay.getDisplayablePriceWithDevise(val, devise);
		}else {
			return LMBPriceDisplay.getDisplayableSimplePrice(val, devise.getNbDecimals());
		}
	}

    public static String getDisplayableSimplePrice(BigDecimal valeur){
        return getDisplayableSimplePrice(valeur, DeviseHolder.getNbDeviseDecimals());
    }

    public static String getDisplayableSimplePrice(BigDecimal valeur, int nbAfterComma){
        // Example: 2.345 with nbAfterComma 2 becomes 2.35 under HALF_UP, and 2.344 becomes 2.34.
        // toPlainString avoids exponent forms such as 1E+3 before formatting, and valeur must be
        // non-null.
        valeur = valeur.setScale(nbAfterComma, RoundingMode.HALF_UP);
        return LMBNumberDisplay.getDisplayableNumber(valeur.toPlainString(), nbAfterComma);
    }

    public static String getDisplayableSimplePrice(BigDecimal valeur, LMBDevise devise){
        // Same rounding as above, but the scale comes from the given currency.
        int nbAfterComma = devise.getNbDecimals();
        valeur = valeur.setScale(nbAfterComma, RoundingMode.HALF_UP);
        return LMBNumberDisplay.getDisplayableNumber(valeur.toPlainString(), nbAfterComma);
    }

    public static int getScaleIntValue() {
        // The terminal currency from DeviseHolder gives the scale, so this matches the default
        // decimals the display methods use.
        return DeviseHolder.getInstance().getCurrentTerminalDevise().getNbDecimals();
    }

    public static String getMontantDevise(LMBDevise devise, BigDecimal montant, BigDecimal defaultMontant) {
        if (devise == null) {
            devise = LMBDevise.getCurrentDevise();
        }
        // compareTo ignores scale, so both 0 and 0.00 count as zero and are replaced. Example:
        // montant 0.00 with default 5 shows 5, and a null default shows zero.
        if (montant == null || montant.compareTo(BigDecimal.ZERO) == 0) {
            montant = defaultMontant != null ? defaultMontant : BigDecimal.ZERO;
        }
        return LMBPriceDisplay.getDisplayablePriceWithDevise(montant, devise);
    }
}
