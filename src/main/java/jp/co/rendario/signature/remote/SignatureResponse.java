/*
 * JSON body of a signing response, filled in by Jackson in WebApiRequest.post. The JsonProperty
 * names map the service's capitalized keys onto these fields, and the Lombok setters and getters
 * give Jackson and the facades access.
 */
package jp.co.rendario.signature.remote;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * StatusCode 0 is success. SignedXmlData is the Base64 of the signed XML and is absent on error.
 */
@Data
class SignatureResponse {

	@JsonProperty("StatusCode")
	private int statusCode;

	@JsonProperty("Message")
	private String message;

	@JsonProperty("SignedXmlData")
	private String signedXmlData;

}
