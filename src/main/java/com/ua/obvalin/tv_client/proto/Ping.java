package com.ua.obvalin.tv_client.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

public final class Ping {
    private static Descriptors.Descriptor
            internal_static_proto_PingRequest_descriptor;
    private static
    GeneratedMessage.FieldAccessorTable
            internal_static_proto_PingRequest_fieldAccessorTable;
    private static Descriptors.Descriptor
            internal_static_proto_PingResponse_descriptor;
    private static
    GeneratedMessage.FieldAccessorTable
            internal_static_proto_PingResponse_fieldAccessorTable;

    static {
        String[] descriptorData = {"\n\nping.proto\u0012\u0005proto\"\u001f\n\u000bPingRequest\u0012\u0010\n"
                + "\bsequence\u0018\u0001 \u0002(\r\" \n\fPingResponse\u0012\u0010\n\bse"
                + "quence\u0018\u0001 \u0002(\rB\"\n com.ua.mytrinity.tv_client.p"
                + "roto"};

        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                    @Override
                    public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                        descriptor = root;
                        internal_static_proto_PingRequest_descriptor = getDescriptor().getMessageTypes().get(0);
                        internal_static_proto_PingRequest_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                                internal_static_proto_PingRequest_descriptor,
                                new String[]{"Sequence"});
                        internal_static_proto_PingResponse_descriptor = getDescriptor().getMessageTypes().get(1);
                        internal_static_proto_PingResponse_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                                internal_static_proto_PingResponse_descriptor,
                                new String[]{"Sequence"});
                        return null;
                    }
                };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[]{
                }, assigner);
    }

    private Ping() {
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    private static Descriptors.FileDescriptor descriptor;

    public static void registerAllExtensions(
            ExtensionRegistry registry) {
    }
    public interface PingRequestOrBuilder
            extends MessageOrBuilder {

        boolean hasSequence();
        int getSequence();
    }
    public static final class PingRequest extends GeneratedMessage
            implements PingRequestOrBuilder {
        public static final int SEQUENCE_FIELD_NUMBER = 1;
        public static Parser<PingRequest> PARSER =
                new AbstractParser<PingRequest>() {
                    public PingRequest parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new PingRequest(input, extensionRegistry);
                    }
                };
        private static final PingRequest defaultInstance;

        static {
            defaultInstance = new PingRequest(true);
            defaultInstance.initFields();
        }

        private final UnknownFieldSet unknownFields;
        private int bitField0_;
        private int sequence_;
        private byte memoizedIsInitialized = -1;
        private int memoizedSerializedSize = -1;
        private PingRequest(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }
        private PingRequest(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }
        private PingRequest(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 8: {
                            bitField0_ |= 0x00000001;
                            sequence_ = input.readUInt32();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }
        public static PingRequest getDefaultInstance() {
            return defaultInstance;
        }
        public static final Descriptors.Descriptor
        getDescriptor() {
            return Ping.internal_static_proto_PingRequest_descriptor;
        }
        public static PingRequest.Builder newBuilder() {
            return PingRequest.Builder.create();
        }
        public static PingRequest.Builder newBuilder(PingRequest prototype) {
            return newBuilder().mergeFrom(prototype);
        }
        public static PingRequest parseDelimitedFrom(InputStream input)
                throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }
        public static PingRequest parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }
        public static PingRequest parseFrom(ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static PingRequest parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static PingRequest parseFrom(CodedInputStream input)
                throws IOException {
            return PARSER.parseFrom(input);
        }
        public static PingRequest parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }
        public static PingRequest parseFrom(InputStream input)
                throws IOException {
            return PARSER.parseFrom(input);
        }
        public static PingRequest parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }
        public static PingRequest parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static PingRequest parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        private void initFields() {
            sequence_ = 0;
        }
        public PingRequest getDefaultInstanceForType() {
            return defaultInstance;
        }

        public Parser<PingRequest> getParserForType() {
            return PARSER;
        }

        public int getSequence() {
            return sequence_;
        }

        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .computeUInt32Size(1, sequence_);
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }
        public boolean hasSequence() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return Ping.internal_static_proto_PingRequest_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            PingRequest.class, PingRequest.Builder.class);
        }

        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            if (!hasSequence()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        public PingRequest.Builder newBuilderForType() {
            return newBuilder();
        }
        protected PingRequest.Builder newBuilderForType(
                GeneratedMessage.BuilderParent parent) {
            PingRequest.Builder builder = new PingRequest.Builder(parent);
            return builder;
        }
        public PingRequest.Builder toBuilder() {
            return newBuilder(this);
        }

        protected Object writeReplace()
                throws ObjectStreamException {
            return super.writeReplace();
        }
        public void writeTo(CodedOutputStream output)
                throws IOException {
            getSerializedSize();
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeUInt32(1, sequence_);
            }
            getUnknownFields().writeTo(output);
        }

        private static final long serialVersionUID = 0L;
        public static final class Builder extends
                GeneratedMessage.Builder<PingRequest.Builder>
                implements PingRequestOrBuilder {
            private int bitField0_;

            private int sequence_;
            public static final Descriptors.Descriptor
            getDescriptor() {
                return Ping.internal_static_proto_PingRequest_descriptor;
            }
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            private static PingRequest.Builder create() {
                return new PingRequest.Builder();
            }
            public Builder clear() {
                super.clear();
                sequence_ = 0;
                bitField0_ = (bitField0_ & ~0x00000001);
                return this;
            }
            public Builder clearSequence() {
                bitField0_ = (bitField0_ & ~0x00000001);
                sequence_ = 0;
                onChanged();
                return this;
            }
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }
            public PingRequest getDefaultInstanceForType() {
                return PingRequest.getDefaultInstance();
            }

            public Descriptors.Descriptor
            getDescriptorForType() {
                return Ping.internal_static_proto_PingRequest_descriptor;
            }

            public int getSequence() {
                return sequence_;
            }

            public boolean hasSequence() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }

            protected GeneratedMessage.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return Ping.internal_static_proto_PingRequest_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                PingRequest.class, PingRequest.Builder.class);
            }

            public final boolean isInitialized() {
                if (!hasSequence()) {

                    return false;
                }
                return true;
            }

            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                PingRequest parsedMessage = null;
                try {
                    parsedMessage = PingRequest.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (PingRequest) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }
            public Builder mergeFrom(Message other) {
                if (other instanceof PingRequest) {
                    return mergeFrom((PingRequest)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }
            public Builder mergeFrom(PingRequest other) {
                if (other == PingRequest.getDefaultInstance()) return this;
                if (other.hasSequence()) {
                    setSequence(other.getSequence());
                }
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }
            public PingRequest build() {
                PingRequest result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }
            public PingRequest buildPartial() {
                PingRequest result = new PingRequest(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.sequence_ = sequence_;
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }
            public PingRequest.Builder setSequence(int value) {
                bitField0_ |= 0x00000001;
                sequence_ = value;
                onChanged();
                return this;
            }

            private void maybeForceBuilderInitialization() {
                if (GeneratedMessage.alwaysUseFieldBuilders) {
                }
            }
        }
    }

    public interface PingResponseOrBuilder
            extends MessageOrBuilder {

        boolean hasSequence();

        int getSequence();
    }
    public static final class PingResponse extends GeneratedMessage
            implements PingResponseOrBuilder {
        public static final int SEQUENCE_FIELD_NUMBER = 1;
        public static Parser<PingResponse> PARSER =
                new AbstractParser<PingResponse>() {
                    public PingResponse parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new PingResponse(input, extensionRegistry);
                    }
                };
        private static final PingResponse defaultInstance;

        static {
            defaultInstance = new PingResponse(true);
            defaultInstance.initFields();
        }

        private final UnknownFieldSet unknownFields;
        private int bitField0_;
        private int sequence_;
        private byte memoizedIsInitialized = -1;
        private int memoizedSerializedSize = -1;
        private PingResponse(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }
        private PingResponse(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }
        private PingResponse(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 8: {
                            bitField0_ |= 0x00000001;
                            sequence_ = input.readUInt32();
                            break;
                        }

                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static PingResponse getDefaultInstance() {
            return defaultInstance;
        }
        public static final Descriptors.Descriptor
        getDescriptor() {
            return Ping.internal_static_proto_PingResponse_descriptor;
        }
        public static PingResponse.Builder newBuilder() {
            return PingResponse.Builder.create();
        }
        public static PingResponse.Builder newBuilder(PingResponse prototype) {
            return newBuilder().mergeFrom(prototype);
        }
        public static PingResponse parseDelimitedFrom(InputStream input)
                throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }
        public static PingResponse parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }
        public static PingResponse parseFrom(ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static PingResponse parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static PingResponse parseFrom(CodedInputStream input)
                throws IOException {
            return PARSER.parseFrom(input);
        }
        public static PingResponse parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }
        public static PingResponse parseFrom(InputStream input)
                throws IOException {
            return PARSER.parseFrom(input);
        }
        public static PingResponse parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }
        public static PingResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static PingResponse parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        private void initFields() {
            sequence_ = 0;
        }
        public PingResponse getDefaultInstanceForType() {
            return defaultInstance;
        }

        public Parser<PingResponse> getParserForType() {
            return PARSER;
        }

        public int getSequence() {
            return sequence_;
        }

        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .computeUInt32Size(1, sequence_);
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }
        public boolean hasSequence() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return Ping.internal_static_proto_PingResponse_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            PingResponse.class, PingResponse.Builder.class);
        }

        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            if (!hasSequence()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        public PingResponse.Builder newBuilderForType() {
            return newBuilder();
        }
        protected PingResponse.Builder newBuilderForType(
                GeneratedMessage.BuilderParent parent) {
            PingResponse.Builder builder = new PingResponse.Builder(parent);
            return builder;
        }
        public PingResponse.Builder toBuilder() {
            return newBuilder(this);
        }

        protected Object writeReplace()
                throws ObjectStreamException {
            return super.writeReplace();
        }
        public void writeTo(CodedOutputStream output)
                throws IOException {
            getSerializedSize();
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeUInt32(1, sequence_);
            }
            getUnknownFields().writeTo(output);
        }

        private static final long serialVersionUID = 0L;
        public static final class Builder extends
                GeneratedMessage.Builder<PingResponse.Builder>
                implements PingResponseOrBuilder {
            private int bitField0_;

            private int sequence_;
            public static final Descriptors.Descriptor
            getDescriptor() {
                return Ping.internal_static_proto_PingResponse_descriptor;
            }
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            private static PingResponse.Builder create() {
                return new PingResponse.Builder();
            }
            public Builder clear() {
                super.clear();
                sequence_ = 0;
                bitField0_ = (bitField0_ & ~0x00000001);
                return this;
            }
            public Builder clearSequence() {
                bitField0_ = (bitField0_ & ~0x00000001);
                sequence_ = 0;
                onChanged();
                return this;
            }
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }
            public PingResponse getDefaultInstanceForType() {
                return PingResponse.getDefaultInstance();
            }

            public Descriptors.Descriptor
            getDescriptorForType() {
                return Ping.internal_static_proto_PingResponse_descriptor;
            }

            public int getSequence() {
                return sequence_;
            }

            public boolean hasSequence() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }

            protected GeneratedMessage.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return Ping.internal_static_proto_PingResponse_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                PingResponse.class, PingResponse.Builder.class);
            }

            public final boolean isInitialized() {
                if (!hasSequence()) {

                    return false;
                }
                return true;
            }

            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                PingResponse parsedMessage = null;
                try {
                    parsedMessage = PingResponse.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (PingResponse) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }
            public Builder mergeFrom(Message other) {
                if (other instanceof PingResponse) {
                    return mergeFrom((PingResponse)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }
            public Builder mergeFrom(PingResponse other) {
                if (other == PingResponse.getDefaultInstance()) return this;
                if (other.hasSequence()) {
                    setSequence(other.getSequence());
                }
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }
            public PingResponse build() {
                PingResponse result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }
            public PingResponse buildPartial() {
                PingResponse result = new PingResponse(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.sequence_ = sequence_;
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }
            public PingResponse.Builder setSequence(int value) {
                bitField0_ |= 0x00000001;
                sequence_ = value;
                onChanged();
                return this;
            }

            private void maybeForceBuilderInitialization() {
                if (GeneratedMessage.alwaysUseFieldBuilders) {
                }
            }
        }
    }
}
