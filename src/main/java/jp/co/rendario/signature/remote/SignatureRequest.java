/*
 * JSON body for a signing call; the @JsonProperty names give its capitalised keys.
 */
package jp.co.rendario.signature.remote;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Data
class SignatureRequest {

	/**
	 * Token and digest are final, so only the builder sets them; the institution fields stay
	 * mutable for fillInstitute.
	 */
	@JsonProperty("Token")
	private final String token;

	@JsonProperty("Digest")
	private final String digest;

	@JsonProperty("InstitutionCode")
	private String institutionCode;

	@JsonProperty("InstitutionName")
	private String institutionName;

}
