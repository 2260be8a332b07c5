package zw.co.meltaza.domain;

/**
 * Balance transfer is used to transfer airtime to one subscriber from another
 * Voucher recharge refers to the capability to serve airtime voucher recharges 
 *
 */
public enum TxnType {
	
	COS_QUERY, COS_CHANGE, BALANCE_TRANSFER, VOUCHER_RECHARGE, DATA_BUNDLE_PURCHASE, REDEEM_USAGE_BONUS, CONFIRM_FRIEND, MODIFY_FRIEND, CONFIRM_BONUS_COLLECTION;
}
