package com.lantetia.apps.rest.v1.notification;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The mail stand-in's folder (system property mail.dir): the mails written since a point in time. */
final class Mailbox {
	/**
	 * These are the files present at mark time; any file outside this set counts as new.
	 */
	private final Set<Path> before;

	private Mailbox() {
		this.before = Set.copyOf(files());
	}

	/** Marks now; later calls see only mails written after. */
	static Mailbox mark() {
		// Only the first mark picks a temp folder; later marks keep using it.
		if (System.getProperty("mail.dir") == null) {
			try {
				System.setProperty("mail.dir", Files.createTempDirectory("mail").toString());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return new Mailbox();
	}

	private static List<Path> files() {
		// target/mail applies only when the property is unset, which mark() rules out.
		Path dir = Paths.get(System.getProperty("mail.dir", "target/mail"));
		// A folder not yet made means no mails rather than an error.
		if (!Files.isDirectory(dir)) {
			return List.of();
		}
		try (Stream<Path> list = Files.list(dir)) {
			return list.collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The new mails to the address with the subject line. */
	List<String> to(String address, String subject) {
		return files().stream().filter(f -> !before.contains(f)).map(f -> {
			try {
				return Files.readString(f, StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}).filter(m -> m.contains("\nTo: " + address + "\n") && m.contains("\nSubject: " + subject + "\n")).collect(Collectors.toList());
	}

	/** Waits up to 20 s for count such mails. */
	List<String> await(String address, String subject, int count) {
		List<String> mails = to(address, subject);
		// 100 tries of 200 ms make the 20 s. The loop stops once count is reached, and the list
		// may hold more or fewer mails.
		for (int i = 0; i < 100 && mails.size() < count; i++) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mails = to(address, subject);
		}
		return mails;
	}
}
