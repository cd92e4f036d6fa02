package dranodor.taxiwifi.utils;

/**
 * Byte codes 0 to 6; each must stay distinct, since states are compared by value.
 */
public class ProgramState {
	/**Состояние программы*/
	public final static byte NONE			= 0;
	/**Авторизация*/
	public final static byte AUTHORIZATION	= 1;
	/**Регистрация*/
	public final static byte REGISTRATION	= 2;
	/**Рабочее состояние*/
	public final static byte RUNTIME		= 3;
	/**Заказ создан*/
	public final static byte ORDER_CREATED	= 4;
	/**Машина назначена*/
	public final static byte CAR_ASSIGNED	= 5;
	/**Клиент сел*/
	public static final byte CLIENT_IN		= 6;
}
