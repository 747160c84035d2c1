/*
 * Defines a protocol buffer message that carries one required enum field, number 1, together with
 * its wire parser, serializer, mutable builder and the enum that maps wire numbers to constants.
 * The static block at the bottom must finish first: it builds the file descriptor from the
 * embedded descriptor bytes, then looks up the message descriptor and the reflection accessor
 * table that the message, its builder and the enum all read. Parsing goes through PARSER into a
 * private constructor that reads tags until end of input. Building goes through Builder, which
 * records the value and a presence bit and copies both into a new immutable message. build()
 * rejects any message whose field was never set.
 */
package com.ua.obvalin.tv_client.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

public final class Application
{

	private Application()
	{
	}

	public static Descriptors.FileDescriptor getDescriptor()
	{
		return Application.descriptor;
	}

	public static void registerAllExtensions(com.google.protobuf.ExtensionRegistry registry)
	{
	}

	/**
	 * Protobuf type {@code application.ApplicationInfo}
	 */
	public static final class ApplicationInfo extends GeneratedMessage implements ApplicationInfoOrBuilder
	{
		private static final long serialVersionUID = 0L;
		/**
		 * Field number of type, the same 1 that appears in the wire tag 8 and in the writeEnum and
		 * computeEnumSize calls.
		 */
		public static final int TYPE_FIELD_NUMBER = 1;
		/**
		 * Every static parse method delegates here, and each parse creates a fresh message through
		 * the stream-reading constructor.
		 */
		public static Parser<ApplicationInfo> PARSER = new AbstractParser<ApplicationInfo>()
		{
			public ApplicationInfo parsePartialFrom(
					CodedInputStream input,
					ExtensionRegistryLite extensionRegistry)
					throws InvalidProtocolBufferException
			{
				return new ApplicationInfo(input, extensionRegistry);
			}
		};
		/**
		 * Shared empty message. It has no presence bit set, so hasType() is false and
		 * isInitialized() is false for it.
		 */
		private static final ApplicationInfo defaultInstance;

		static
		{
			// The noInit constructor skips parsing and uses the empty unknown-field set, so
			// initFields must follow to give type_ its default.
			defaultInstance = new ApplicationInfo(true);
			defaultInstance.initFields();
		}

		private final UnknownFieldSet unknownFields;
		/**
		 * Bit 0 records whether type was explicitly present. type_ alone cannot tell this, because
		 * an unset field still holds AT_Unknown.
		 */
		private int bitField0_;
		private ApplicationType type_;
		/**
		 * Tri-state cache for isInitialized: -1 not yet computed, 0 false, 1 true.
		 */
		private byte memoizedIsInitialized = -1;
		/**
		 * Cached wire size, -1 until first computed. This is safe to cache because the message is
		 * immutable after construction.
		 */
		private int memoizedSerializedSize = -1;

		// Use ApplicationInfo.newBuilder() to construct.
		private ApplicationInfo(GeneratedMessage.Builder<?> builder)
		{
			super(builder);
			// The builder's unknown fields carry over, so fields not understood here still survive
			// a round trip.
			this.unknownFields = builder.getUnknownFields();
		}

		private ApplicationInfo(boolean noInit)
		{
			this.unknownFields = UnknownFieldSet.getDefaultInstance();
		}

		private void initFields()
		{
			type_ = ApplicationType.AT_Unknown;
		}

		private ApplicationInfo(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
		{
			// Sets the default first, so a stream that never contains field 1 leaves type_ at
			// AT_Unknown with the presence bit clear.
			initFields();

			UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();

			boolean done = false;
			try
			{
				while (!done)
				{
					int tag;
					// A tag of 0 means the input is exhausted. Tag 8 is field 1 shifted left by 3,
					// combined with wire type 0 (varint).
					if ((tag = input.readTag()) == 0) done = true;
					else if (tag == 8)
					{
						int rawValue = input.readEnum();
						ApplicationType value = Application.ApplicationInfo.ApplicationType.valueOf(rawValue);
						// valueOf returns null for any number outside 0 to 15. For example, a raw
						// 42 goes to the unknown-field set, hasType() stays false, and the parsed
						// message then fails isInitialized().
						if (value == null)
						{
							// unknown enum numbers are kept as unknown fields
							unknownFields.mergeVarintField(1, rawValue);
						} else
						{
							this.bitField0_ |= 1;
							this.type_ = value;
						}
					} else if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) done = true;
				}
			} catch (InvalidProtocolBufferException e)
			{
				// Attaches the partly filled message, so callers such as Builder.mergeFrom can
				// still recover the fields read before the error.
				throw e.setUnfinishedMessage(this);
			} catch (IOException e)
			{
				throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
			} finally
			{
				// Runs even when parsing fails, so the unfinished message attached to the
				// exception has a usable unknown-field set.
				this.unknownFields = unknownFields.build();
				makeExtensionsImmutable();
			}
		}

		public static ApplicationInfo getDefaultInstance()
		{
			return defaultInstance;
		}

		public static final Descriptors.Descriptor getDescriptor()
		{
			return Application.internal_static_application_ApplicationInfo_descriptor;
		}

		public static Builder newBuilder()
		{
			return Builder.create();
		}

		public static Builder newBuilder(ApplicationInfo message)
		{
			return newBuilder().mergeFrom(message);
		}

		public static ApplicationInfo parseDelimitedFrom(InputStream input) throws IOException
		{
			return PARSER.parseDelimitedFrom(input);
		}

		public static ApplicationInfo parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
		{
			return PARSER.parseDelimitedFrom(input, extensionRegistry);
		}

		public static ApplicationInfo parseFrom(ByteString data)
				throws InvalidProtocolBufferException
		{
			return PARSER.parseFrom(data);
		}

		public static ApplicationInfo parseFrom(ByteString data,
		                                        ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException
		{
			return PARSER.parseFrom(data, extensionRegistry);
		}

		public static ApplicationInfo parseFrom(CodedInputStream input) throws IOException
		{
			return PARSER.parseFrom(input);
		}

		public static ApplicationInfo parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException
		{
			return PARSER.parseFrom(input, extensionRegistry);
		}

		public static ApplicationInfo parseFrom(InputStream input) throws IOException
		{
			return PARSER.parseFrom(input);
		}

		public static ApplicationInfo parseFrom(InputStream input,
		                                        ExtensionRegistryLite extensionRegistry)
				throws IOException
		{
			return PARSER.parseFrom(input, extensionRegistry);
		}

		public static ApplicationInfo parseFrom(byte[] data) throws InvalidProtocolBufferException
		{
			return PARSER.parseFrom(data);
		}

		public static ApplicationInfo parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException
		{
			return PARSER.parseFrom(data, extensionRegistry);
		}

		public ApplicationInfo getDefaultInstanceForType()
		{
			return defaultInstance;
		}

		public Parser<ApplicationInfo> getParserForType()
		{
			return PARSER;
		}

		/**
		 * Counts the enum field only when present, plus the unknown fields. For example, AT_RNet
		 * (15) costs one tag byte plus one varint byte, which is 2 bytes.
		 */
		public int getSerializedSize()
		{
			int size = this.memoizedSerializedSize;
			if (size != -1) return size;

			size = 0;
			if ((this.bitField0_ & 1) == 1) size += CodedOutputStream.computeEnumSize(1, this.type_.getNumber());
			size += getUnknownFields().getSerializedSize();
			this.memoizedSerializedSize = size;
			return size;
		}

		public ApplicationType getType()
		{
			return this.type_;
		}

		public final UnknownFieldSet getUnknownFields()
		{
			return this.unknownFields;
		}

		public boolean hasType()
		{
			return (this.bitField0_ & 1) == 1;
		}

		protected FieldAccessorTable internalGetFieldAccessorTable()
		{
			return Application.internal_static_application_ApplicationInfo_fieldAccessorTable.ensureFieldAccessorsInitialized(ApplicationInfo.class, Builder.class);
		}

		/**
		 * Only the required type field is checked. The result is memoized in both directions
		 * because the message cannot change.
		 */
		public final boolean isInitialized()
		{
			byte isInitialized = this.memoizedIsInitialized;
			if (isInitialized == 1) return true;
			if (isInitialized == 0) return false;

			if (!hasType())
			{
				this.memoizedIsInitialized = 0;
				return false;
			}
			this.memoizedIsInitialized = 1;
			return true;
		}

		public Builder newBuilderForType()
		{
			return newBuilder();
		}

		protected Builder newBuilderForType(GeneratedMessage.BuilderParent parent)
		{
			return new Builder(parent);
		}

		public Builder toBuilder()
		{
			return newBuilder(this);
		}

		/**
		 * Java serialization is routed through the superclass replacement object rather than these
		 * fields.
		 */
		protected Object writeReplace() throws ObjectStreamException
		{
			return super.writeReplace();
		}

		public void writeTo(CodedOutputStream output) throws IOException
		{
			// Fills the memoized size before any bytes are written. Field 1 is written first,
			// followed by the unknown fields, in the same order getSerializedSize counts them.
			getSerializedSize();
			if ((this.bitField0_ & 1) == 1) output.writeEnum(1, this.type_.getNumber());
			getUnknownFields().writeTo(output);
		}

		/**
		 * Protobuf enum {@code application.ApplicationInfo.ApplicationType}
		 */
		public enum ApplicationType implements ProtocolMessageEnum
		{
			/**
			 * <code>AT_Unknown = 0;</code>
			 */
			AT_Unknown(0, 0),
			/**
			 * <code>AT_TRINITY_Player = 1;</code>
			 */
			AT_TRINITY_Player(1, 1),
			/**
			 * <code>AT_SWEET_TV_Player = 2;</code>
			 */
			AT_SWEET_TV_Player(2, 2),
			/**
			 * <code>AT_CACTUS_Player = 3;</code>
			 */
			AT_CACTUS_Player(3, 3),
			/**
			 * <code>AT_Alpha_IP = 4;</code>
			 */
			AT_Alpha_IP(4, 4),
			/**
			 * <code>AT_GRIZLI_Player = 5;</code>
			 */
			AT_GRIZLI_Player(5, 5),
			/**
			 * <code>AT_Bravis_TV_Player = 6;</code>
			 */
			AT_Bravis_TV_Player(6, 6),
			/**
			 * <code>AT_Startelecom_TV = 7;</code>
			 */
			AT_Startelecom_TV(7, 7),
			/**
			 * <code>AT_Apelsin = 8;</code>
			 */
			AT_Apelsin(8, 8),
			/**
			 * <code>AT_IMPERIAL_TV = 9;</code>
			 */
			AT_IMPERIAL_TV(9, 9),
			/**
			 * <code>AT_AIWA = 10;</code>
			 */
			AT_AIWA(10, 10),
			/**
			 * <code>AT_Kahovka = 11;</code>
			 */
			AT_Kahovka(11, 11),
			/**
			 * <code>AT_VODAFONE_TV = 12;</code>
			 */
			AT_VODAFONE_TV(12, 12),
			/**
			 * <code>AT_DiaNet = 13;</code>
			 */
			AT_DiaNet(13, 13),
			/**
			 * <code>AT_Kopeika = 14;</code>
			 */
			AT_Kopeika(14, 14),
			/**
			 * <code>AT_RNet = 15;</code>
			 */
			AT_RNet(15, 15);

			/**
			 * <code>AT_Alpha_IP = 4;</code>
			 */
			public static final int AT_Alpha_IP_VALUE = 4;

			/**
			 * <code>AT_Apelsin = 8;</code>
			 */
			public static final int AT_Apelsin_VALUE = 8;

			/**
			 * <code>AT_Bravis_TV_Player = 6;</code>
			 */
			public static final int AT_Bravis_TV_Player_VALUE = 6;

			/**
			 * <code>AT_CACTUS_Player = 3;</code>
			 */
			public static final int AT_CACTUS_Player_VALUE = 3;

			/**
			 * <code>AT_DiaNet = 13;</code>
			 */
			public static final int AT_DiaNet_VALUE = 13;

			/**
			 * <code>AT_GRIZLI_Player = 5;</code>
			 */
			public static final int AT_GRIZLI_Player_VALUE = 5;

			/**
			 * <code>AT_IMPERIAL_TV = 9;</code>
			 */
			public static final int AT_IMPERIAL_TV_VALUE = 9;

			/**
			 * <code>AT_Kahovka = 11;</code>
			 */
			public static final int AT_Kahovka_VALUE = 11;

			/**
			 * <code>AT_Kopeika = 14;</code>
			 */
			public static final int AT_Kopeika_VALUE = 14;

			/**
			 * <code>AT_RNet = 15;</code>
			 */
			public static final int AT_RNet_VALUE = 15;

			/**
			 * <code>AT_SWEET_TV_Player = 2;</code>
			 */
			public static final int AT_SWEET_TV_Player_VALUE = 2;

			/**
			 * <code>AT_Startelecom_TV = 7;</code>
			 */
			public static final int AT_Startelecom_TV_VALUE = 7;

			/**
			 * <code>AT_TRINITY_Player = 1;</code>
			 */
			public static final int AT_TRINITY_Player_VALUE = 1;

			/**
			 * <code>AT_Unknown = 0;</code>
			 */
			public static final int AT_Unknown_VALUE = 0;

			/**
			 * <code>AT_VODAFONE_TV = 12;</code>
			 */
			public static final int AT_VODAFONE_TV_VALUE = 12;

			/**
			 * <code>AT_AIWA = 10;</code>
			 */
			public static final int AT_AIWA_VALUE = 10;
			/**
			 * Lookup used by the protobuf runtime to turn wire numbers into constants. Like
			 * valueOf(int), it yields null for numbers with no constant.
			 */
			private static Internal.EnumLiteMap<ApplicationType> internalValueMap = new Internal.EnumLiteMap<Application.ApplicationInfo.ApplicationType>()
			{
				public ApplicationType findValueByNumber(int number)
				{
					return ApplicationType.valueOf(number);
				}
			};
			/**
			 * Cached values() array. It is indexed by descriptor position in
			 * valueOf(EnumValueDescriptor), which relies on the declaration order matching the
			 * index arguments 0 to 15.
			 */
			private static final ApplicationType[] VALUES = values();

			/**
			 * index is the position in the descriptor's value list and value is the wire number.
			 * These are equal for every constant declared here.
			 */
			private final int index;
			private final int value;

			ApplicationType(int index, int value)
			{
				this.index = index;
				this.value = value;
			}

			public static final Descriptors.EnumDescriptor
			getDescriptor()
			{
				// The enum is the first, and only, nested enum type of the message descriptor.
				return Application.ApplicationInfo.getDescriptor().getEnumTypes().get(0);
			}

			public static Internal.EnumLiteMap<ApplicationType>
			internalGetValueMap()
			{
				return internalValueMap;
			}

			public static ApplicationType valueOf(int value)
			{
				switch (value)
				{
					case 0:
						return AT_Unknown;
					case 1:
						return AT_TRINITY_Player;
					case 2:
						return AT_SWEET_TV_Player;
					case 3:
						return AT_CACTUS_Player;
					case 4:
						return AT_Alpha_IP;
					case 5:
						return AT_GRIZLI_Player;
					case 6:
						return AT_Bravis_TV_Player;
					case 7:
						return AT_Startelecom_TV;
					case 8:
						return AT_Apelsin;
					case 9:
						return AT_IMPERIAL_TV;
					case 10:
						return AT_AIWA;
					case 11:
						return AT_Kahovka;
					case 12:
						return AT_VODAFONE_TV;
					case 13:
						return AT_DiaNet;
					case 14:
						return AT_Kopeika;
					case 15:
						return AT_RNet;
					default:
						return null;
				}
			}

			public static ApplicationType valueOf(Descriptors.EnumValueDescriptor desc)
			{
				// Rejects value descriptors from any other enum type, since their index would
				// select an unrelated constant from VALUES.
				if (desc.getType() != getDescriptor())
				{
					throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
				}
				return VALUES[desc.getIndex()];
			}

			public final Descriptors.EnumDescriptor
			getDescriptorForType()
			{
				return getDescriptor();
			}

			public final int getNumber()
			{
				return this.value;
			}

			public final Descriptors.EnumValueDescriptor
			getValueDescriptor()
			{
				// Uses index, not the wire number, because the descriptor list is ordered by
				// declaration.
				return getDescriptor().getValues().get(this.index);
			}
		}

		/**
		 * Protobuf type {@code application.ApplicationInfo}
		 */
		public static final class Builder extends GeneratedMessage.Builder<Builder> implements ApplicationInfoOrBuilder
		{
			/**
			 * Mirrors the message's presence bit. It is set by setType and cleared by clear and
			 * clearType.
			 */
			private int bitField0_;
			private ApplicationType type_;

			private Builder()
			{
				// The builder starts with the same default as an unparsed message and with the
				// presence bit clear.
				this.type_ = ApplicationType.AT_Unknown;

				maybeForceBuilderInitialization();
			}

			private Builder(GeneratedMessage.BuilderParent parent)
			{
				super(parent);
				this.type_ = ApplicationType.AT_Unknown;

				maybeForceBuilderInitialization();
			}

			private static Builder create()
			{
				return new Builder();
			}

			public static final Descriptors.Descriptor getDescriptor()
			{
				return Application.internal_static_application_ApplicationInfo_descriptor;
			}

			private void maybeForceBuilderInitialization()
			{
				if (ApplicationInfo.alwaysUseFieldBuilders);
			}

			public ApplicationInfo build()
			{
				// Throws rather than returning a message whose required type was never set. Use
				// buildPartial to skip that check.
				ApplicationInfo result = buildPartial();
				if (result.isInitialized()) return result;
				throw newUninitializedMessageException(result);
			}

			public ApplicationInfo buildPartial()
			{
				// Hands the builder's unknown fields to the message constructor. The loop below
				// copies bit 0 only when set, so an unset field stays unset in the result.
				ApplicationInfo result = new ApplicationInfo(this);

				int from_bitField0_ = this.bitField0_;

				int bitField0_ = 0;
				if ((from_bitField0_ & 1) == 1) bitField0_ |= 1;

				// Copied unconditionally. When the bit is clear this is just the AT_Unknown
				// default.
				result.type_ = this.type_;
				result.bitField0_ = bitField0_;
				onBuilt();
				return result;
			}

			public Builder clear()
			{
				super.clear();
				this.type_ = ApplicationType.AT_Unknown;
				// -2 is all ones except bit 0, so this clears only the presence bit for type.
				this.bitField0_ &= -2;
				return this;
			}

			public Builder clearType()
			{
				this.bitField0_ &= -2;
				this.type_ = ApplicationType.AT_Unknown;
				onChanged();
				return this;
			}

			/**
			 * Goes through buildPartial, so a builder without the required field can still be
			 * cloned.
			 */
			public Builder clone()
			{
				return create().mergeFrom(buildPartial());
			}

			public ApplicationInfo getDefaultInstanceForType()
			{
				return ApplicationInfo.getDefaultInstance();
			}

			public Descriptors.Descriptor getDescriptorForType()
			{
				return Application.internal_static_application_ApplicationInfo_descriptor;
			}

			public ApplicationType getType()
			{
				return this.type_;
			}

			public boolean hasType()
			{
				return (this.bitField0_ & 1) == 1;
			}

			protected FieldAccessorTable internalGetFieldAccessorTable()
			{
				return Application.internal_static_application_ApplicationInfo_fieldAccessorTable.ensureFieldAccessorsInitialized(ApplicationInfo.class, Builder.class);
			}

			/**
			 * Not memoized, unlike the message, because the builder's state can still change.
			 */
			public final boolean isInitialized()
			{
				if (!hasType()) return false;
				return true;
			}

			public Builder mergeFrom(CodedInputStream input,
			                         ExtensionRegistryLite extensionRegistry)
					throws IOException
			{
				ApplicationInfo parsedMessage = null;
				try
				{
					// On success the parsed message is merged in the finally block. On failure,
					// the partial message taken from the exception is merged there before the
					// exception propagates, so fields read before the error remain in this
					// builder.
					parsedMessage = ApplicationInfo.PARSER.parsePartialFrom(input, extensionRegistry);
				} catch (InvalidProtocolBufferException e)
				{
					parsedMessage = (ApplicationInfo) e.getUnfinishedMessage();
					throw e;
				} finally
				{
					if (parsedMessage != null) mergeFrom(parsedMessage);
				}
				return this;
			}

			public Builder mergeFrom(Message other)
			{
				// Uses the typed merge for this message type and falls back to the superclass's
				// merge for any other Message.
				if (other instanceof ApplicationInfo) return mergeFrom((ApplicationInfo) other);

				super.mergeFrom(other);
				return this;
			}

			public Builder mergeFrom(ApplicationInfo other)
			{
				// Merging the shared empty instance would change nothing, so it returns early.
				if (other == ApplicationInfo.getDefaultInstance()) return this;

				// Only an explicitly present type overwrites this builder's value. An absent field
				// leaves the current value and bit untouched.
				if (other.hasType()) setType(other.getType());
				mergeUnknownFields(other.getUnknownFields());
				return this;
			}

			public Builder setType(ApplicationType value)
			{
				// Null is refused because the presence bit would otherwise claim a value that
				// getNumber could not serialize.
				if (value==null) throw new NullPointerException();

				this.bitField0_ |= 1;
				this.type_ = value;
				onChanged();
				return this;
			}
		}
	}
	/**
	 * Protobuf interface {@code application.ApplicationInfoOrBuilder}
	 */
	public interface ApplicationInfoOrBuilder extends MessageOrBuilder
	{

		/**
		 * <code>required .application.ApplicationInfo.ApplicationType type = 1;</code>
		 */
		ApplicationInfo.ApplicationType getType();

		/**
		 * <code>required .application.ApplicationInfo.ApplicationType type = 1;</code>
		 */
		boolean hasType();
	}

	/**
	 * Assigned from inside the assigner callback during the static block, and returned by
	 * getDescriptor.
	 */
	private static Descriptors.FileDescriptor descriptor;
	/**
	 * Descriptor of the one message type, read by both the message and the builder for reflection
	 * and enum lookup.
	 */
	private static final Descriptors.Descriptor internal_static_application_ApplicationInfo_descriptor;
	/**
	 * Reflection table built once. Each internalGetFieldAccessorTable call binds it to the message
	 * and builder classes on first use.
	 */
	private static GeneratedMessage.FieldAccessorTable internal_static_application_ApplicationInfo_fieldAccessorTable;

	static
	{
		String[] descriptorData = {"\n\021application.proto\022\013application\"\216\003\n\017A" +
				"pplicationInfo\022:\n\004type\030\001 \002(\0162,.application" +
				".ApplicationInfo.ApplicationType\"\276\002\n\017App" +
				"licationType\022\016\n\nAT_Unknown\020\000\022\025\n\021AT_TRIN" +
				"ITY_Player\020\001\022\026\n\022AT_SWEET_TV_Player\020\002\022\024\n\020" +
				"AT_CACTUS_Player\020\003\022\017\n\013AT_Alpha_IP\020\004\022\024\n\020" +
				"AT_GRIZLI_Player\020\005\022\027\n\023AT_Bravis_TV_Playe" +
				"r\020\006\022\025\n\021AT_Startelecom_TV\020\007\022\016\n\nAT_Apelsin" +
				"\020\b\022\022\n\016AT_IMPERIAL_TV\020\t\022\013\n\007AT_AIWA\020\n\022\016\n\n" +
				"AT_Kahovka\020\013\022\022\n\016AT_VODAFONE_TV\020\f\022\r\n\tAT_D" +
				"iaNet\020\r\022\016\n\nAT_Kopeika\020\016\022\013\n\007AT_RNet\020\017BC\n\036" +
				"com.ua.obvalin.tv_client.protoZ!git.box." +
				"example/proto/application"};
		Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner()
		{
			public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root)
			{
				Application.descriptor = root;
				return null;
			}
		};
		// The empty array means the file has no dependencies. The assigner runs during this call,
		// so descriptor is set before the next line reads it.
		Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0], assigner);

		internal_static_application_ApplicationInfo_descriptor = getDescriptor().getMessageTypes().get(0);
		// "Type" is the camel-case field name from which the accessor table locates getType,
		// hasType, setType and clearType by reflection.
		internal_static_application_ApplicationInfo_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_application_ApplicationInfo_descriptor, new String[]{"Type"});
	}
}
