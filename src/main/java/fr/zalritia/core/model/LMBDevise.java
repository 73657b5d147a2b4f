/*
 * Models a currency row from the devises table: its symbol, label resources, decimal count,
 * exchange rate, and comma-separated lists of note and coin values. To convert an amount between
 * two currencies, the code multiplies by the target rate and divides by the source rate at
 * 34-digit precision. It then rounds half-up to the target's decimal count or to a scale the
 * caller gives. Localized labels and flag drawables are looked up from resources by names built
 * from the symbol, and numeric codes come from a fixed symbol table. Instances come from the
 * database, a cache by id, a parcel, or the two in-memory EUR and USD values built at class load.
 */
package fr.zalritia.core.model;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.Currency;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LMBDevise extends LMBMetaModel{
	public static final String SQL_TABLE = "devises";
	public static final String PRIMARY = "id_devise";
	public static final String LIB = "lib";
	public static final String LIBS = "libs";
	public static final String SYMBOLE = "symbole";
	public static final String ABREV = "abrev";
	public static final String SYMBOLE_IS_AFTER_PRICE = "symbole_is_after_price";
	public static final String NB_DECIMALS = "nb_decimals";
	public static final String TAUX_CHANGE = "taux_change";
	public static final String ACTIVE = "active";
	public static final String BILLETS = "billets";
	public static final String PIECES = "pieces";

	public static final Parcelable.Creator<LMBDevise> CREATOR = new Parcelable.Creator<LMBDevise>() {
		public LMBDevise createFromParcel(Parcel source) {
			return new LMBDevise(source);
		}

		public LMBDevise[] newArray(int size) {
			return new LMBDevise[size];
		}
	};

	/**
	 * Built in the static block below from in-memory maps without an id, so they carry symbol,
	 * abbreviation, position flag, decimals and rate but no label, active flag or note and coin
	 * lists.
	 */
	public static LMBDevise EUR;
	public static LMBDevise USD;

	public static LMBDevise getBySymbol(String symbole){
		// sqlEscapeString wraps the value in single quotes and doubles any embedded quote, so a
		// symbol such as O'X becomes 'O''X' in the WHERE clause instead of ending the literal.
		symbole = DatabaseUtils.sqlEscapeString(symbole);
		return (LMBDevise) UIFront.get(LMBDevise.class, SYMBOLE + " = " + symbole, true);
	}

	public LMBDevise(HashMap<String, Object> vo) {
		super(vo);
	}

	public LMBDevise(){
	}

	@Override
	public Map<String, Object> getParams() {
		// Returns a fresh empty map on each call, so a currency contributes no extra parameters.
		return new HashMap<>(0);
	}

	@Override
	public String getSQLTable() {
		return SQL_TABLE;
	}

	@Override
	public String getKeyName() {
		return PRIMARY;
	}

	@Override
	public String getEvtModelName() {
		return "devise";
	}

	@Override
	public String[] getDBModel() {
		return new String[]{PRIMARY, LIB, LIBS, SYMBOLE, ABREV, TAUX_CHANGE, ACTIVE, SYMBOLE_IS_AFTER_PRICE, NB_DECIMALS, BILLETS, PIECES};
	}

	public BigDecimal getTauxChange(){
		return getDataAsBigDecimal(TAUX_CHANGE);
	}

	public String toString(){
		return getLib() + " (" + getDataAsString(SYMBOLE) + " - " + getDataAsString(ABREV) + ")";
	}

	@Deprecated
    public String getLib(){
        return getLib(CommonsCore.getContext());
    }

	public String getLib(Context context){
		// The resource key is built from the stored symbol, e.g. devises.lib.EUR; getLibs builds
		// its key the same way with the devises.libs. prefix.
		return CommonsCore.getResourceString(context, "devises.lib." + getDataAsString(SYMBOLE));
	}

	public Drawable getFlag(Context context){
		// The drawable name is flag_ plus the lowercased symbol, e.g. flag_usd for USD.
		return ContextCompat.getDrawable(context, CommonsCore.getResourceDrawable(context, "flag_"+getDataAsString(SYMBOLE).toLowerCase()));
	}
	public String getLibs(Context context){
		return CommonsCore.getResourceString(context, "devises.libs." + getDataAsString(SYMBOLE));
	}

	public int getCode(){
		// Goes through getRealSymbole, so a currency stored as CPF is looked up as XPF.
		return symbolToCode(getRealSymbole());
	}

	public String getSymbole(){
		return getDataAsString(SYMBOLE);
	}

	public String getRealSymbole(){
		// CPF is the one stored symbol reported under another name; every other symbol is returned
		// unchanged.
		if(getSymbole().equals("CPF")){
			return "XPF";
		}
		return getDataAsString(SYMBOLE);
	}

	public String getAbrev(){
		return getDataAsString(ABREV);
	}

	public boolean abrevIsAfterPrice(){
		// Stored as an int flag: only 1 places the abbreviation after the price; any other value
		// puts it before.
		return getDataAsInt(SYMBOLE_IS_AFTER_PRICE) == 1;
	}
	public int getNbDecimals(){return getDataAsInt(NB_DECIMALS);}

	public BigDecimal convertir(BigDecimal montant) {
		// Converts from this currency into the terminal's current currency, rounded to that
		// currency's decimal count.
		return Convertir(montant, this, DeviseHolder.getInstance().getCurrentTerminalDevise());
	}
	public BigDecimal convertir(BigDecimal montant, LMBDevise to) {
		return Convertir(montant, this, to);
	}
	public static LMBDevise getCurrentDevise(){
		return DeviseHolder.getInstance().getCurrentTerminalDevise();
	}

	public static List<LMBDevise> getActiveDevises(){
		return UIFront.getListOf(LMBDevise.class, "SELECT * FROM "+SQL_TABLE +" WHERE "+ ACTIVE + " = 1");
	}

	public List<BigDecimal> getBillets(){
		List<BigDecimal> retour = new ArrayList<>();
		String billets = getDataAsString(LMBDevise.BILLETS);
		if(StringUtils.isNotBlank(billets)){
			// Values are split on commas with no trimming, then each is rescaled to this
			// currency's decimals with HALF_DOWN; "5,10" with 2 decimals gives [5.00, 10.00]. A
			// blank or missing field yields an empty list.
			for(String billet : billets.split(",")){
				retour.add(GetterUtil.getBigDecimal(billet).setScale(getNbDecimals(), RoundingMode.HALF_DOWN));
			}
		}
		return retour;
	}

	public List<BigDecimal> getPieces(){
		List<BigDecimal> retour = new ArrayList<>();
		String pieces = getDataAsString(LMBDevise.PIECES);
		if(StringUtils.isNotBlank(pieces)){
			// Parsed the same way as getBillets, one BigDecimal per comma-separated coin value.
			for(String piece : pieces.split(",")){
				retour.add(GetterUtil.getBigDecimal(piece).setScale(getNbDecimals(), RoundingMode.HALF_DOWN));
			}
		}
		return retour;
	}

	/** Code numérique ISO 4217 de la devise, 978 (EUR) par défaut. */
	public static int symbolToCode(String symbole) {
		if(symbole.equals("EUR"))	return 978;
		if(symbole.equals("USD"))	return 840;
		if(symbole.equals("GBP"))	return 826;
		if(symbole.equals("CFP"))	return 953;
		if(symbole.equals("XPF"))	return 953;
		if(symbole.equals("MAD"))	return 504;
		if(symbole.equals("CNY"))	return 156;
		if(symbole.equals("JPY"))	return 392;
		if(symbole.equals("CAD"))	return 124;
		if(symbole.equals("AUD"))	return 36;
		if(symbole.equals("THB"))	return 764;
		if(symbole.equals("HKD"))	return 344;
		if(symbole.equals("SEK"))	return 752;
		if(symbole.equals("TND"))	return 788;
		if(symbole.equals("XAF"))	return 950;
		if(symbole.equals("XOF"))	return 950;
		if(symbole.equals("MUR"))	return 480;
		if(symbole.equals("SGD"))	return 702;
		if(symbole.equals("MYR"))	return 458;
		if(symbole.equals("ZAR"))	return 710;
		if(symbole.equals("MGA"))	return 969;
		if(symbole.equals("AED"))	return 784;
		// Any symbol not listed above ends here; the comparisons are case-sensitive, so "eur" also
		// takes this path.
		return 978;
	}

	public Currency getRCCurrency(){
		// The numeric code is passed as a decimal string, so EUR gives "978"; the symbol is the
		// reported one, so a stored CPF appears as XPF.
		return new Currency(getRealSymbole(), String.valueOf(symbolToCode(getRealSymbole())), getNbDecimals());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	private LMBDevise(Parcel in){
		super(in);
	}

	public static LMBDevise getByID(long key){
		return MetaModelCache.getByID(LMBDevise.class, key);
	}

	public static BigDecimal Convertir(BigDecimal montant, LMBDevise to){
		// Static form: converts from the terminal's current currency into the given one, rounded
		// to the target's decimals.
		return Convertir(montant, DeviseHolder.getInstance().getCurrentTerminalDevise(), to);
	}

	public BigDecimal convertir(BigDecimal montant, LMBDevise to, int newScale) {
		return Convertir(montant, this, to, newScale);
	}

	/**
	 * Rates are relative to a common base, so the result is amount × target rate ÷ source rate.
	 * For example, 10.00 from a rate-1 currency to a rate-1.32 currency gives 13.2000. divide
	 * rounds to DECIMAL128 precision, and a zero source rate throws ArithmeticException.
	 */
	private static BigDecimal getConversionAmount(BigDecimal amountToConvert, LMBDevise amoutCurrency, LMBDevise theRequestedCurrency){
		/**
		 * Multiplication du montant à convertir par le taux de la devise demandée.
		 * on divise ensuite par le taux de la devise du montant à convertir pour revenir à un taux de 1
		 *
		 */
		RoundingMode mode = RoundingMode.HALF_UP;
		BigDecimal conversionAmount = amountToConvert.multiply(theRequestedCurrency.getTauxChange())
				.divide(amoutCurrency.getTauxChange(), new MathContext(MathContext.DECIMAL128.getPrecision(), mode));
		return conversionAmount;
	}

	public static BigDecimal Convertir(BigDecimal montant, LMBDevise from, LMBDevise to, int newScale){
		// Rounding happens twice, first to 34 significant digits in the division, then half-up to
		// newScale; for example 13.2000 with newScale 0 gives 13.
		return getConversionAmount(montant, from, to).setScale(newScale, RoundingMode.HALF_UP);
	}

	public static BigDecimal Convertir(BigDecimal montant, LMBDevise from, LMBDevise to){
		// The target's decimal count sets the scale, so 13.2000 into a 2-decimal currency becomes
		// 13.20.
		return getConversionAmount(montant, from, to).setScale(to.getNbDecimals(), RoundingMode.HALF_UP);
	}

	public static BigDecimal getTaux(LMBDevise from){
		// Rate of the given currency relative to DeviseHolder's current currency, read through
		// getCurrentDevise rather than the terminal currency that Convertir uses. With from at
		// 1.32 and the current currency at 1, this returns 1.32. A zero current rate throws
		// ArithmeticException.
		RoundingMode mode = RoundingMode.HALF_UP;
		BigDecimal conversionAmount = BigDecimal.ONE.multiply(from.getTauxChange())
				.divide(DeviseHolder.getInstance().getCurrentDevise().getTauxChange(), new MathContext(MathContext.DECIMAL128.getPrecision(), mode));
		return conversionAmount;
	}

	static{
		// EUR is the rate-1 reference, with its abbreviation after the price and 2 decimals; USD
		// places its abbreviation before the price.
		EUR = new LMBDevise("EUR", "€", 1, 2, BigDecimal.ONE);
		USD = new LMBDevise("USD", "US$", 0, 2, new BigDecimal(1.32));
	}

	/**
	 * Only these five columns are set; id, labels, active flag, notes and coins stay absent from
	 * the map.
	 */
	private static HashMap<String, Object> createMap(String symbole, String abreviation, int isAfter, int nbdecimal, BigDecimal taux){
		HashMap<String, Object> vo = new HashMap<>();
		vo.put(SYMBOLE, symbole);
		vo.put(ABREV, abreviation);
		vo.put(SYMBOLE_IS_AFTER_PRICE, isAfter);
		vo.put(NB_DECIMALS, nbdecimal);
		vo.put(TAUX_CHANGE, taux);
		return vo;
	}

	public LMBDevise(String symbole, String abreviation, int isAfter, int nbdecimal, BigDecimal taux){
		// Routes through createMap so the values land in the same data map that database-loaded
		// instances fill through the HashMap constructor.
		this(createMap(symbole, abreviation, isAfter, nbdecimal, taux));
	}
}
