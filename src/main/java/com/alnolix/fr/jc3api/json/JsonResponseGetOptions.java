/*
 * Get-options response: operation GET_OPTIONS and a result holding the app and the caller's
 * options array, passed on without copying.
 */
package com.alnolix.fr.jc3api.json;

public class JsonResponseGetOptions extends JsonResponse {
	public JsonResponseGetOptions(JsonEnums.OperationStatuses status, String statusInfo, JsonEnums.GetOptionsApps app, JsonOperationResultGetOptions.Option[] options) {
		super();
		setOperation(JsonOperation.getInstance(JsonEnums.Operations.GET_OPTIONS));
		setOperationResult(JsonOperationResultGetOptions.getInstance(status, statusInfo, app, options));
	}
}
