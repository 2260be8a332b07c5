/*
 * The two promotion services, looked up by exact name with valueOf.
 */
package zw.co.meltaza.shared.dto;

public enum ServiceDTO {

	USAGE_PROMOTION, DATA_BUNDLE_PROMOTION;
}
