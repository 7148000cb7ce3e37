/*
 * Holds security helpers; a static block registers the BouncyCastle provider when the class loads,
 * and the SHA3-256 lookup by provider name "BC" depends on that registration. Other methods make
 * numeric random identifiers, insert the Oracle PKI provider, and check a Base64 wallet archive.
 * The wallet check writes the archive to a temporary zip, extracts it, confirms the required files
 * and stores the name taken from tnsnames.ora on the data source's parameters. Hash helpers feed
 * primary-key values and then the value into SHA3-256 and hex-encode the result.
 */
package com.valnetra.dst_agent.acc_dbutils;

import com.valnetra.dst_agent.exceptions.AgentException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javassist.NotFoundException;

import javax.validation.constraints.NotNull;

import oracle.security.pki.OraclePKIProvider;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class SecurityUtils {
  static {
    Security.addProvider(new BouncyCastleProvider());
  }

  private static final String KEYSTORE_PATH = "keystore.jks";
  private static final String KEYSTORE_PASSWORD = "password";


  /**
   * Generate identifier based on UUID.
   * UUID is structured as a 128-bit long number.
   * Therefore, the most significant bits are used and the uuid bytes are converted to Integer->String.
   *
   * @param length maximum length of the identifier; non-positive means no truncation
   * @return unique Id
   */
  public static synchronized String generateRandomId(final int length) {
    UUID uuid = UUID.randomUUID();
    BigInteger mostSigBits = BigInteger.valueOf(uuid.getMostSignificantBits());
    // abs runs on a BigInteger, so Long.MIN_VALUE becomes 9223372036854775808 without overflowing;
    // the string has up to 19 digits, and length 8 keeps its first 8.
    String result = mostSigBits.abs().toString();
    if (0 < length && length < result.length()) {
      result = result.substring(0, length);
    }
    return result;
  }

  /**
   * Adds OraclePKI provider
   */
  public static synchronized void addOraclePKI() {
    // The providers array is zero-based and insertProviderAt is one-based, so index 2 and position
    // 3 refer to the same slot.
    if (!Security.getProviders()[2].getName().equals("OraclePKI")) {
      Security.insertProviderAt(new OraclePKIProvider(), 3);
    }
  }

  public static void validateWalletContent(DataSourceRecord dataSource) throws AgentException {
    // Group 1 is the text before "_high " on one line, since . does not cross line breaks:
    // "orders_high = (...)" yields "orders".
    Pattern walletNamePattern = Pattern.compile("(.*)(_high) ");
    File archiveFile = null;
    File archiveDir = null;
    try {
      archiveFile = FileUtils.writeDataToTempFile(Base64.getDecoder().decode(dataSource.getDbParameters().getWallet()), "wallet_", "zip");
      archiveDir = FileUtils.extractArchiveAndReturnDirectory(archiveFile);
      for (String requiredFile : Arrays.asList("ewallet.p12", "cwallet.sso", "tnsnames.ora")) {
        Optional<Path> optPath = FileUtils.findFileInDir(archiveDir.toPath(), requiredFile);
        if (!optPath.isPresent()) {
          throw new NotFoundException(requiredFile + " was not found in Wallet archive");
        }
      }
      Optional<Path> optPath = FileUtils.findFileInDir(archiveDir.toPath(),"tnsnames.ora");
      byte[] fileContentBytes;
      try (InputStream is = new FileInputStream(optPath.get().toFile())) {
        fileContentBytes = IOUtils.toByteArray(is);
      } catch (IOException e) {
        fileContentBytes = null;
      }
      if (null == fileContentBytes) {
        throw new NotFoundException("tnsnames.ora was not found in Wallet archive");
      }
      String fileContent = new String(fileContentBytes);
      Matcher matcher = walletNamePattern.matcher(fileContent);
      matcher.find();
      String walletName;
      // If find() found nothing, group(1) throws IllegalStateException, which is reported as an
      // incorrect format.
      try{
        walletName = matcher.group(1);
      } catch (Exception e){
        throw new NotFoundException("tnsnames.ora has incorrect format");
      }
      // An empty or whitespace-only match is stored as null rather than as a blank name.
      if(StringUtils.isEmpty(walletName)){
        walletName = null;
      }
      dataSource.getDbParameters().setWalletName(walletName);

    } catch (Exception e) {
      // Every failure, including NotFoundException, leaves this method as AgentException.
      throw new AgentException("Unable to process provided WalletContent: " + e.getMessage());
    } finally {
      // Runs after success or failure alike, so the temporary zip and the extracted directory are
      // removed in both cases.
      FileUtils.deleteQuietly(archiveFile);
      FileUtils.deleteQuietly(archiveDir);
    }
  }

  /**
   * Null key values are hashed as the text "null", and originalValue must be non-null.
   * computeSHA3_256 returns 64 ASCII hex bytes, which bytesToString encodes again into 128
   * characters.
   */
  public static String getAssuranceProtectionHashString(Object originalValue,
                                                        List<Object> primaryKeyValues) {
    byte[] bytes = computeSHA3_256(originalValue.toString().getBytes(),
        primaryKeyValues.stream().map(pkValue -> Objects.toString(pkValue, "null").getBytes()).collect(Collectors.toList()));
    return bytesToString(bytes);
  }

  public static byte[] computeSHA3_256(@NotNull final byte[] input, final List<byte[]> seeds) {
    Objects.requireNonNull(input, "'input' must not be null");

    try {
      MessageDigest digest = MessageDigest.getInstance("SHA3-256", "BC");
      // Seeds go into the digest in list order before the input, so reordering them changes the
      // hash; null or empty seeds give the plain hash.
      if (!CollectionUtils.isEmpty(seeds)) {
        seeds.forEach(digest::update);
      }
      byte[] hashBytes = digest.digest(input);
      return bytesToHex(hashBytes);
    } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
      throw new AgentException("SHA3-256 algorithm not available", e);
    }
  }

  /**
   * Each byte becomes two lowercase, zero-padded hex digits: 0x0A gives "0a" and -1 gives "ff".
   */
  public static String bytesToString(byte[] bytes) {
    StringBuilder hexString = new StringBuilder();
    for (byte b : bytes) {
      String hex = Integer.toHexString(0xff & b);
      if (hex.length() == 1) hexString.append('0');
      hexString.append(hex);
    }
    return hexString.toString();
  }

  /**
   * Uses the same encoding as bytesToString, written as ASCII codes into an array exactly twice
   * the input's length.
   */
  public static byte[] bytesToHex(final byte[] bytes) {
    byte[] hexBytes = new byte[bytes.length * 2];
    int index = 0;
    for (byte b : bytes) {
      String hex = Integer.toHexString(0xFF & b);
      if (hex.length() == 1) {
        hexBytes[index++] = '0';
      }
      for (char c : hex.toCharArray()) {
        hexBytes[index++] = (byte) c;
      }
    }
    return hexBytes;
  }

  public static byte[] computeSHA3_256(final byte[] input) {
    return computeSHA3_256(input, null);
  }

  private SecurityUtils() {
  }
}
